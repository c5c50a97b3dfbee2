/*
 * Collects playback analytics for an NMP video view and hands them to a dispatcher that posts to a
 * collector. The constructor reads a raw JSON resource holding the collector URL, reporting
 * timing, app identity, device type and operator, and builds the Dispatcher only if every one of
 * those values is read. startSession builds a player-context JSON from device, screen, OS and
 * player properties, wraps it with the content and user holders in a PlaybackSession, then starts
 * a metrics reporter and an events reporter that share that session and dispatcher. stopSession
 * stops both reporters and the session, while the listener and offset calls pass through to the
 * dispatcher and metrics reporter when these exist.
 */
package dorsafen.insight.agent;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import dorsafen.insight.agent.reporters.EventsReporter;
import dorsafen.insight.agent.reporters.MetricsReporter;
import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.Dispatcher;
import dorsafen.insight.agent.utils.IAgentDispatchListener;
import dorsafen.insight.agent.utils.NetworkUtils;
import dorsafen.insight.agent.utils.UserInfoHolder;
import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPSDK;
import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.info.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agent
{
	private static final String TAG = "Agent";

	private MetricsReporter mMetricsReporter;
	private EventsReporter mEventsReporter;
	private Dispatcher mDispatcher;
	private Device mDevice;

	private PlaybackSession mPlaybackSession;
	private ContentInfoHolder mContentInfoHolder;
	private UserInfoHolder mUserInfoHolder;
	private NMPVideoView mVideoView;
	private String mAndroidUniqueID;
	private Context mContext;

	/**
	 * Kept on the agent so that a value set before a session starts is handed to each new
	 * MetricsReporter in startSession.
	 */
	private Integer mOffsetFromLive = 0;

	private JSONObject mConfigParameters = null;

	private String operatorId;
	private String insightCollectorURL;
	private int reportingPeriod;
	private int reportingPeriodInitialDelay;
	private String appName;
	private String appVersion;
	private String deviceType;

	/**
	 * Name and type passed to Resources.getIdentifier, so the file looked up is res/raw/analytics.
	 */
	private static final String CONFIG_NAME = "analytics";
	private static final String CONFIG_TYPE = "raw";
	private static final String VERSION = "version";

	private JSONObject mGlobalProperties = null;

	/**
	 * These statics go into the player context unchanged, so empty strings are sent as empty
	 * values.
	 */
	private static String videoDecoderType = "";
	private static String audioDecoderType = "";
	private static String streamingFormat = "";

	// TODO determine these properties during runtime
	private static String drmName = "";
	private static String drmVersion = "";
	private static String gpuModel = "Not available";
	private static String osType = "Android";

	/**
	 * Constructor
	 *
	 * @param context Context
	 */
	public Agent(Context context)
	{
		mDevice = new Device(context);
		mContext = context;

		// Null when the raw "analytics" resource is missing, cannot be read or is not valid JSON;
		// the first getString below then throws and is caught.
		mConfigParameters = getConfiguration();

		try
		{
			insightCollectorURL = mConfigParameters.getString("insightCollectorURL");
			// Numbers are stored as JSON strings and parsed here; for example "30" gives 30, while
			// a non-numeric value throws NumberFormatException, which is caught below.
			reportingPeriodInitialDelay = Integer.parseInt(mConfigParameters.getString("reportingPeriodInitialDelay"));
			reportingPeriod = Integer.parseInt(mConfigParameters.getString("reportingPeriod"));
			appName = mConfigParameters.getString("appName");
			appVersion = mConfigParameters.getString("appVersion");
			deviceType = mConfigParameters.getString("deviceType");
			operatorId = mConfigParameters.getString("operatorId");

			// Built last, so any missing key or bad number above leaves mDispatcher null, and the
			// listener and session methods test for that.
			mDispatcher = new Dispatcher(mContext, insightCollectorURL, operatorId);
		}
		catch (Exception ex)
		{
			// Also catches the NullPointerException from a null configuration; the agent is then
			// built but never starts a session.
			NMPLog.e(TAG, "Issue during configuration setup: " + ex.getMessage());
		}

		// Read even when the configuration failed; it becomes device.id in the player context and
		// appears in the start log.
		mAndroidUniqueID = Settings.Secure
				.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
	}

	public void addAgentDispatchListener(IAgentDispatchListener agentDispatchListener)
	{
		// Without a dispatcher this does nothing, so a listener added after a failed configuration
		// is never called.
		if (mDispatcher != null)
		{
			mDispatcher.addAgentDispatchListener(agentDispatchListener);
		}
	}

	public void removeAgentDispatchListener(IAgentDispatchListener agentDispatchListener)
	{
		if (mDispatcher != null)
		{
			mDispatcher.removeAgentDispatchListener(agentDispatchListener);
		}
	}

	public void removeAllAgentDispatchListeners()
	{
		if (mDispatcher != null)
		{
			mDispatcher.removeAllAgentDispatchListeners();
		}
	}

	public void setAudioLanguage(String audioLanguage)
	{
		// mContentInfoHolder is set only by startSession, so this needs a prior startSession;
		// before that the holder is null.
		mContentInfoHolder.setAudioLanguage(audioLanguage);
	}

	public void setOffsetFromLive(Integer offsetFromLive)
	{
		// Stored first so later sessions pick it up; it is pushed to the running metrics reporter
		// only when one exists.
		mOffsetFromLive = offsetFromLive;
		if (mMetricsReporter != null)
		{
			mMetricsReporter.setOffsetFromLive(mOffsetFromLive);
		}
	}

	public void setSubtitleLanguage(String subtitleLanguage)
	{
		mContentInfoHolder.setSubtitleLanguage(subtitleLanguage);
	}

	/**
	 * Starts the Agent with just the content information provided.
	 *
	 * @param videoView           NMPVideoView
	 * @param contentInfoHolder   ContentInfoHolder
	 */
	public void startSession(NMPVideoView videoView, ContentInfoHolder contentInfoHolder)
	{
		// The PlaybackSession then receives a null user holder.
		startSession(videoView, contentInfoHolder, null);
	}

	/**
	 * Starts the Agent with both the content and user information provided.
	 *
	 * @param videoView            NMPVideoView
	 * @param contentInfoHolder    ContentInfoHolder
	 * @param userInfoHolder       UserInfoHolder
	 */
	public void startSession(
			NMPVideoView videoView, ContentInfoHolder contentInfoHolder, UserInfoHolder userInfoHolder)
	{
		// A session still running is stopped first, so its reporters and listeners don't run on.
		stopSession();
		// Assigned before the dispatcher check, so the language setters still work after a
		// startSession with no configuration.
		mVideoView = videoView;
		mContentInfoHolder = contentInfoHolder;
		mUserInfoHolder = userInfoHolder;
		// Without a configuration there is no collector to report to, so no session runs.
		if (mDispatcher == null)
		{
			return;
		}

		// createPlayerContext reads mVideoView, so the view must be assigned above before this
		// call.
		mPlaybackSession = new PlaybackSession(createPlayerContext(), mContentInfoHolder, mUserInfoHolder,
				mVideoView);
		mMetricsReporter = new MetricsReporter(reportingPeriodInitialDelay, reportingPeriod, mDispatcher,
				mPlaybackSession);
		// Applies an offset that was set before this session began.
		mMetricsReporter.setOffsetFromLive(mOffsetFromLive);
		// Both reporters share the same delay, period, dispatcher and session.
		mEventsReporter = new EventsReporter(reportingPeriodInitialDelay, reportingPeriod, mDispatcher, mPlaybackSession);
		// Started only once both reporters exist.
		mMetricsReporter.start();
		mEventsReporter.start();

		NMPLog.i(TAG, "Insight Agent Started with deviceId: " + mAndroidUniqueID);
	}

	public void stopSession()
	{
		// Only the metrics reporter is tested because startSession assigns both reporters and the
		// session together. The fields are not cleared, so a second call stops the same objects
		// again.
		if (mMetricsReporter != null)
		{
			mMetricsReporter.stop();
			mEventsReporter.stop();

			mPlaybackSession.stop();
		}
	}

	/**
	 * Creates the Player Context JSON Object that is posted along with analytics data.
	 *
	 * @return JSONObject
	 */
	private JSONObject createPlayerContext()
	{
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		JSONObject playerContext = new JSONObject();
		JSONObject application = new JSONObject();
		JSONObject network = new JSONObject();
		JSONObject device = new JSONObject();
		JSONObject hardware = new JSONObject();
		JSONObject CPU = new JSONObject();
		JSONObject GPU = new JSONObject();
		JSONObject screen = new JSONObject();
		JSONObject os = new JSONObject();
		JSONObject player = new JSONObject();
		JSONObject videodecoder = new JSONObject();
		JSONObject drm = new JSONObject();
		JSONArray drmArray = new JSONArray();
		JSONArray streamingArray = new JSONArray();

		// The nested objects are attached to playerContext only at the end, so a JSONException
		// before that returns an empty context.
		try
		{
			// Application
			application.put("name", appName);
			application.put("version", appVersion);

			// Network
			network.put("connection", NetworkUtils.getNetworkClass(mContext));

			// Device
			device.put("id", mAndroidUniqueID);
			device.put("type", deviceType);

			CPU.put("cores", mDevice.getCPU().cores);
			CPU.put("frequency", mDevice.getCPU().frequency);
			CPU.put("neon", mDevice.getCPU().neon);
			GPU.put("cores", mDevice.getGPU().cores);
			GPU.put("frequency", mDevice.getGPU().frequency);
			GPU.put("model", gpuModel);

			// densityDpi, heightPixels and widthPixels come from the context's current display
			// metrics.
			screen.put("density", metrics.densityDpi);
			screen.put("height", metrics.heightPixels);
			screen.put("width", metrics.widthPixels);

			hardware.put("manufacturer", Build.MANUFACTURER);
			hardware.put("model", Build.MODEL);
			hardware.put("cpu", CPU);
			hardware.put("gpu", GPU);
			hardware.put("screen", screen);

			// runtime is always sent as an empty string.
			os.put("runtime", "");
			os.put("type", osType);
			os.put("version", Build.VERSION.RELEASE);

			videodecoder.put("video", videoDecoderType);
			videodecoder.put("audio", audioDecoderType);

			drm.put("provider", drmName);
			drm.put("version", drmVersion);
			// DRM and streaming format are each sent as one-element arrays.
			drmArray.put(drm);

			streamingArray.put(streamingFormat);

			player.put("version", NMPSDK.getSdkVersion());
			// Bitrate and buffer size are read from the view once, when the session starts.
			player.put("maxBitrate", mVideoView.getMaxBandWidth());
			player.put("decoder", videodecoder);
			player.put("drm", drmArray);
			player.put("supportedFormats", streamingArray);
			player.put("bufferSize", mVideoView.getBufferSize());

			// Final shape: application, network, device, hardware with cpu, gpu and screen, os,
			// and player with decoder, drm and supportedFormats.
			playerContext.put("application", application);
			playerContext.put("network", network);
			playerContext.put("device", device);
			playerContext.put("hardware", hardware);
			playerContext.put("os", os);
			playerContext.put("player", player);

		}
		catch (JSONException e)
		{
			NMPLog.e(TAG, "Error whilst building json player context: " + e.getMessage());
		}

		return playerContext;
	}

	/**
	 * Get the configuration parameters required by the agent
	 */
	private JSONObject getConfiguration()
	{
		InputStream inputStream = null;
		BufferedReader in = null;
		JSONObject result = null;

		try
		{
			Resources resources = mContext.getResources();
			// Looks the resource up by name at runtime in the app package that owns mContext;
			// without res/raw/analytics there the configuration is null.
			int resourceId = resources.getIdentifier(CONFIG_NAME, CONFIG_TYPE, mContext.getPackageName());
			// getIdentifier returns 0 when no such resource exists, and opening 0 throws
			// Resources.NotFoundException, which is caught below.
			inputStream = resources.openRawResource(resourceId);
			in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks and the lines are joined with nothing between them, which
			// keeps JSON whitespace valid.
			while ((line = in.readLine()) != null)
			{
				sb.append(line);
			}

			try
			{
				result = new JSONObject(sb.toString());
			}
			catch (JSONException ex)
			{
				NMPLog.e(TAG, ex.getMessage());
			}
		}
		catch (IOException | Resources.NotFoundException ex)
		{
			// result stays null, and the constructor then skips the whole setup.
			NMPLog.e(TAG, ex.getMessage());
		}
		finally
		{
			// Errors while closing are only logged and do not change the result.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
					NMPLog.w(TAG, "Close input stream caused exception: " + ex.getMessage());
				}
			}

			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
					NMPLog.w(TAG, "Close input stream reader caused exception: " + ex.getMessage());
				}
			}
		}

		// Null on any read or parse failure, otherwise the parsed object.
		return result;
	}
}
