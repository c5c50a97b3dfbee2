package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;

public class Playlist {
	// Define TAG, when debug, output the specific TAG
	private static final String TAG = "Playlist";

	// Member define for class Playlist
	private ArrayList<VideoInf> mMediaVideos = new ArrayList<VideoInf>();
	private ArrayList<MediaTrack> mMediaStreams = new ArrayList<MediaTrack>();
	private ArrayList<Segment> mMediaSegments = new ArrayList<Segment>();
	private URL mUrl = null;
	private String mLocalPath = null;
	private Type mType = Type.PLAYLIST_INVALID;
	private boolean mIsValid = false;
	private boolean mIsScrambled = false;
	// Default is live
	private boolean mIsLive = true;
	private int mFirstSequenceNum = 0;
	private int mSegmentNum = 0;
	private int mMediaDuration = 0;
	private String mContentID = "";
	private String mPrmSyntax = "";

	/**
	 * Constructor of class Playlist
	 * 
	 * @param [in] url
	 *            String type, the base url used to resolve relative uris
	 */
	public Playlist(String url) {
		try {
			mUrl = new URL(url);
		} catch (MalformedURLException e) {
			NMPLog.e(TAG, "Playlist Exception :" + e.getMessage());
		}

	}

	/**
	 * Constructor of class Playlist
	 * 
	 * @param [in] url
	 *            String type, the base url used to resolve relative uris
	 * @param [in] localPath
	 *            String type, the path of the playlist file in device
	 */
	public Playlist(String url, String localPath) {
		mLocalPath = localPath;
		try {
			mUrl = new URL(url);
		} catch (MalformedURLException e) {
			NMPLog.e(TAG, "Playlist Exception :" + e.getMessage());
		}
	}

	private Type parsePlaylist(BufferedReader br) {
		try {
			// ready() would be false for a stream whose data has not arrived yet, so it is not
			// asked; an empty reader reads no line.
			if (br != null) {
				String line = null;
				// Set after a tag that is followed by a uri line
				boolean isUri = false;
				// 1 while a stream inf tag waits for its uri line
				int streamInfTagFlag = 0;
				int segmentIndex = 0;
				VideoInf videoTrack = null;
				Segment segment = null;

				while ((line = br.readLine()) != null) {
					line = Parser.trim(line);
					if (line.isEmpty()) {
						continue;
					}

					// Tag codes as returned by Parser.tagType
					int type = Parser.tagType(line);
					switch (type) {
					case 0:
						// marks the playlist as valid
						mIsValid = true;
						break;
					case 1:
						// segment duration
						mType = Type.PLAYLIST_MEDIA;
						int duration = Parser.parseINF(line);
						mMediaDuration += duration;
						// A byte range tag seen before the duration tag already created this
						// segment, so only its duration is set here and it is counted once.
						if (segment == null) {
							segment = new Segment(duration);
							++mSegmentNum;
						} else {
							segment.mDuration = duration;
						}
						isUri = true;
						break;
					case 2:
						// byte range
						Map<String, String> byterange = Parser
								.parseBYTERANGE(line);
						String length = byterange.get("n");
						String offset = byterange.get("o");
						// The segment may not exist yet when the byte range tag comes first, so it
						// is created and counted here.
						if (segment == null) {
							segment = new Segment();
							++mSegmentNum;
						}
						segment.mLength = Long.parseLong(length);
						// This assumes the parser always puts "o" in the map, with an empty string
						// when no offset is given.
						if (!offset.isEmpty()) {
							segment.mOffset = Long.parseLong(offset);
						}
						// When the byte range tag gives no offset, or gives zero, the segment is
						// placed right after the previous one. Example: previous offset 1000 and
						// length 500 give offset 1500.
						if (segment.mOffset == 0 && mMediaSegments.size() > 0) {
							Segment lastSeg = mMediaSegments
									.get(mMediaSegments.size() - 1);
							segment.mOffset = lastSeg.mOffset + lastSeg.mLength;
							NMPLog.w(
									TAG,
									"No Offset, calculate with previous segments and get Offset:"
											+ segment.mOffset);
						}
						segment.mIsByterange = true;
						break;
					case 4:
						// first media sequence number
						mFirstSequenceNum = Integer.parseInt(Parser
								.getFirstSequenceNumber(line));
						NMPLog.d(TAG, "FirstSequenceNum: "
								+ mFirstSequenceNum);
						break;
					case 5:
						// key
						mIsScrambled = true;
						Map<String, String> drmKey = Parser.parseKEY(line);
						mContentID = drmKey.get("contentID");
						mPrmSyntax = drmKey.get("prmSyntax");
						break;
					case 9:
						// end of playlist, so not live
						mIsLive = false;
						break;
					case 3:
					case 6:
					case 7:
					case 8:
					case 12:
						// will not care these tags;
						break;
					case 10:
						// alternative media
						Map<String, String> mediaAttr = Parser.parseMEDIA(line);
						String TYPE = mediaAttr.get("TYPE");
						String GROUPID = mediaAttr.get("GROUP-ID");
						String NAME = mediaAttr.get("NAME");
						String URI = mediaAttr.get("URI");
						NMPLog.d(TAG, "TYPE: " + TYPE);
						NMPLog.d(TAG, "GROUP-ID: " + GROUPID);
						NMPLog.d(TAG, "NAME: " + NAME);
						NMPLog.d(TAG, "URI: " + URI);

						// A rendition without URI is carried in the variant's stream: no track of its own.
						if (TYPE != null && !TYPE.isEmpty() && URI != null) {
							if (!Parser.isAbsolutePath(URI)) {
								// Relative uris are resolved against the base url. If the
								// constructor's url was malformed, mUrl is null and this resolves
								// only absolute forms.
								URL absoluteUrl = new URL(mUrl, URI);
								NMPLog.i(TAG,
										"absloute url: "
												+ absoluteUrl.toString());
								URI = absoluteUrl.toString();
							}
							MediaTrack mediaTrack = new MediaTrack(TYPE,
									GROUPID + "_" + mMediaStreams.size(), URI);
							mMediaStreams.add(mediaTrack);
						} else {
							NMPLog.w(TAG, "Not support media type");
						}
						break;
					case 11:
						// stream inf
						mType = Type.PLAYLIST_MASTER;
						Map<String, String> streamInfAttrs = Parser
								.parseStreamInf(line);
						String codec = "";
						if (streamInfAttrs.get("CODECS") != null) {
							codec = streamInfAttrs.get("CODECS");
						}
						// A variant whose codecs are not all avc1 or mp4a is skipped without
						// setting isUri, so its uri line is ignored.
						if (!supportedCodecFormat(codec)) {
							break;
						}
						String bandwidth = streamInfAttrs
								.get("BANDWIDTH");
						String resolution = "";
						if (streamInfAttrs.get("RESOLUTION") != null) {
							resolution = streamInfAttrs
									.get("RESOLUTION");
						}

						// With no BANDWIDTH the flag stays 0, so the uri line that follows is
						// resolved but no variant is added.
						if (bandwidth != null) {
							NMPLog.d(TAG, "bandwidth: " + bandwidth);
							NMPLog.d(TAG, "resolution: " + resolution);
							videoTrack = new VideoInf(
									Integer.parseInt(bandwidth), resolution);
							streamInfTagFlag = 1;
						}
						isUri = true;
						break;
					default:
						if (isUri) {
							switch (mType) {
							case PLAYLIST_MASTER:
								if (!Parser.isAbsolutePath(line)) {
									URL absoluteUrl = new URL(mUrl, line);
									NMPLog.i(TAG,
											"absloute url: "
													+ absoluteUrl.toString());
									line = absoluteUrl.toString();
								}
								if (streamInfTagFlag == 1) {
									videoTrack.mAbsoluteURI = line;
									mMediaVideos.add(videoTrack);
									videoTrack = null;
									streamInfTagFlag = 0;
								}
								break;
							case PLAYLIST_MEDIA:
								// Make sure the line is segment url
								if (!Parser.isSegmentUrl(line) || segment == null) {
									continue;
								}
								if (!Parser.isAbsolutePath(line)) {
									URL absoluteUrl = new URL(mUrl, line);
									segment.mAbsoluteURI = absoluteUrl
											.toString();
								} else {
									segment.mAbsoluteURI = line;
								}
								// Only the part after the last slash is kept, with any query
								// string removed.
								int index = line.lastIndexOf("/");
								if (index != -1) {
									line = line.substring(index + 1);
								}
								index = line.indexOf("?");
								if (index != -1) {
									line = line.substring(0, index);
								}
								// The running index keeps local file names unique even when
								// segment urls share a last path part. Example: index 3 and
								// ".../seg.ts?x=1" give "3_seg.ts".
								segment.mFileName = segmentIndex + "_" + line;
								mMediaSegments.add(segment);
								segmentIndex++;
								segment = null;
								break;
							default:
								NMPLog.e(TAG,
										"Wild happen, check...");
								// This continue also leaves isUri set, because the reset below is
								// never reached.
								continue;
							}
							isUri = false;
						}
						break;
					}
				}
			}
		} catch (FileNotFoundException e) {
			NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
			mType = Type.PLAYLIST_INVALID;
		} catch (IOException e) {
			NMPLog.e(TAG, "IOException :" + e.getMessage());
			mType = Type.PLAYLIST_INVALID;
		} finally {
			// The reader is closed however reading ends.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					NMPLog.e(TAG, "Close br cause exception :" + e.getMessage());
				}
			}
		}
		// This returns mType as it stands, which stays PLAYLIST_INVALID if no duration or stream
		// inf tag was read or reading failed. mIsValid does not affect the result.
		return mType;
	}

	private boolean supportedCodecFormat(String codec) {

		// An empty or absent CODECS attribute counts as supported. Otherwise every comma separated
		// entry must contain avc1 or mp4a.
		if (codec.isEmpty()) {
			return true;
		} else {
			boolean isSupported = true;
			String[] codecs = codec.split(",");
			for (int i = 0; i < codecs.length; i++) {
				if (!(codecs[i].contains("avc1") || codecs[i].contains("mp4a"))) {
					NMPLog.w(TAG, "Codec not support " + codecs[i]);
					isSupported = false;
				}
			}
			return isSupported;
		}
	}

	public String getContentID() {
		return mContentID;
	}

	public int getMediaDuration() {
		return mMediaDuration;
	}

	public String getPrmSyntax() {
		return mPrmSyntax;
	}

	public int getSegmentsNum() {
		return mSegmentNum;
	}

	/**
	 * This returns a new list that starts with the alternative media tracks. With bitrate 0 every
	 * variant not already listed as alternative media is put in front. With any other bitrate
	 * only the first variant with that exact bitrate is appended.
	 */
	public ArrayList<MediaTrack> getStreamInfs(int selectedTrackBitrate) {
		ArrayList<MediaTrack> streams = new ArrayList<MediaTrack>(mMediaStreams);
		MediaTrack stream = null;
		switch (mType) {
		case PLAYLIST_MASTER:

			for (int i = 0; i < mMediaVideos.size(); i++) {
				if (selectedTrackBitrate == 0) {
					VideoInf videoInf = mMediaVideos.get(i);
					boolean isExist = false;
					for (MediaTrack mediatrack : streams) {
						if (videoInf.mAbsoluteURI.equals(mediatrack.mAbsoluteURI) ) {
							NMPLog.w(TAG, "exclude the repeated audio media playlist: ("
									+videoInf.mAbsoluteURI +") in streaminf tag of master playlist from canal+ streams");
							isExist = true;
							break;
						}
					}
					if ( isExist == false )
					{
						stream = new MediaTrack("VIDEO", String.valueOf(videoInf.mBitrate),
								videoInf.mAbsoluteURI);
						NMPLog.i(TAG, i + "- bitrate: " + videoInf.mBitrate);
						NMPLog.i(TAG, i + "- absoluteURI: "
								+ videoInf.mAbsoluteURI);
						streams.add(0,stream);
					}
				} else if (selectedTrackBitrate == mMediaVideos.get(i).mBitrate) {
					VideoInf videoInf = mMediaVideos.get(i);
					NMPLog.i(TAG, "selected bitrate: " + videoInf.mBitrate);
					NMPLog.i(TAG, "selected videoTrack: "
							+ String.valueOf(videoInf.mBitrate));
					for (MediaTrack mediatrack : streams) {
						if (videoInf.mAbsoluteURI.equals(mediatrack.mAbsoluteURI) ) {
							NMPLog.w(TAG, "exclude the repeated audio media playlist in streaminf tag of master playlist from canal+ streams");
							// The matching uri is already an alternative media track, so the list
							// is returned without adding a video track.
							return streams;
						}
					}
					stream = new MediaTrack("VIDEO", String.valueOf(videoInf.mBitrate),
							videoInf.mAbsoluteURI);
					streams.add(stream);
					break;
				}
			}

			break;
		case PLAYLIST_MEDIA:
			// For a media playlist the track uses only the path of the base url, not the full url.
			stream = new MediaTrack("VIDEO", String.valueOf(selectedTrackBitrate),
					mUrl.getPath());
			streams.add(stream);
			break;
		default:
			NMPLog.e(TAG, "Error Playlist type, wild happen...");
			return new ArrayList<MediaTrack>();
		}
		return streams;
	}

	public Segment[] getTrackSegments() {
		// The returned array is a new array, but it holds the same segment objects the playlist
		// keeps.
		Segment[] segments = mMediaSegments.toArray(new Segment[mMediaSegments.size()]);

		return segments;
	}

	public ArrayList<VideoInf> getVideoInfs() {
		// The first call on a media playlist adds an entry for its own path to the stored list.
		if (mType == Type.PLAYLIST_MEDIA && mMediaVideos.isEmpty()) {
			VideoInf file = new VideoInf(0, "");
			file.mAbsoluteURI = mUrl.getPath();
			mMediaVideos.add(file);
		}
		return mMediaVideos;
	}

	public boolean isLive() {
		return mIsLive;
	}

	public boolean isScrambled() {
		return mIsScrambled;
	}

	/**
	 * This rewrites the local master file in place. The whole content is read before the file is
	 * opened for writing, because opening it for output truncates it. It does nothing unless the
	 * playlist was parsed as master.
	 */
	public void modifyMasterPlaylist(int initBitrate) {

		if (mType != Type.PLAYLIST_MASTER) {
			NMPLog.e(TAG,
					"Current playlist is not master, please check...");
			return;
		}

		StringBuffer playlistContent = new StringBuffer();
		File masterPlaylistFile = new File(mLocalPath);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Bitrate", Integer.toString(initBitrate));
		BufferedReader in = null;
		FileOutputStream os = null;

		try {
			in = new BufferedReader(new FileReader(masterPlaylistFile));
			{
				playlistContent = new MasterPlaylistModifierImpl()
						.modifyPlayListContent(in, params);
			}

			os = new FileOutputStream(masterPlaylistFile);
			// getBytes uses the platform default charset.
			os.write(playlistContent.toString().getBytes());

		} catch (FileNotFoundException e) {
			NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
		} catch (IOException e) {
			NMPLog.e(TAG, "IOException :" + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					NMPLog.e(TAG,
							"Close br cause exception :" + e.getMessage());
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					NMPLog.e(TAG, "Close br cause exception :"
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * This rewrites the local media file in place, with the same read-then-truncate order as the
	 * master case. It does nothing unless the playlist was parsed as media.
	 */
	public void modifyMediaPlaylist(String localPathPrefix) {

		if (mType != Type.PLAYLIST_MEDIA) {
			NMPLog.e(TAG,
					"Current playlist is not media, please check...");
			return;
		}

		StringBuffer playlistContent = null;
		File mediaPlaylistFile = new File(mLocalPath);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("MediaFolder", localPathPrefix);
		BufferedReader in = null;
		FileOutputStream os = null;

		try {
			in = new BufferedReader(new FileReader(mediaPlaylistFile));
			{
				playlistContent = new MediaPlaylistModifierImpl()
						.modifyPlayListContent(in, params);
			}

			os = new FileOutputStream(mediaPlaylistFile);
			os.write(playlistContent.toString().getBytes());

		} catch (FileNotFoundException e) {
			NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
		} catch (IOException e) {
			NMPLog.e(TAG, "IOException :" + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					NMPLog.e(TAG,
							"Close buffered reader cause exception :"
									+ e.getMessage());
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					NMPLog.e(TAG,
							"Close output stream cause exception :"
									+ e.getMessage());
				}
			}
		}
	}

	/*
	 * Parses the playlist file stored at the local path
	 */
	public Type parsePlaylist() {

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(mLocalPath));
		} catch (FileNotFoundException e) {
			NMPLog.e(TAG, "parsePlaylist Exception :" + e.getMessage());
			return mType;
		}

		return parsePlaylist(br);

	}

	/**
	 * The caller's stream is wrapped and is closed when parsing ends.
	 */
	public Type parsePlaylist(InputStream plInputstream) {

		BufferedReader br = new BufferedReader(new InputStreamReader(
				plInputstream));

		return parsePlaylist(br);

	}

	public class MediaTrack {
		String mType = "";
		String mName = "";
		String mAbsoluteURI = null;

		MediaTrack(String type, String name) {
			mType = type;
			mName = name;
		}

		MediaTrack(String type, String name, String uri) {
			mType = type;
			mName = name;
			mAbsoluteURI = uri;
		}
	}

	class VideoInf {
		int mBitrate = 0;
		String mResolution = "";
		String mAbsoluteURI = null;

		VideoInf(int bitrate, String resolution) {
			mBitrate = bitrate;
			mResolution = resolution;
		}
	}

	public enum Type {
		PLAYLIST_MASTER, PLAYLIST_MEDIA, PLAYLIST_INVALID
	}

}
