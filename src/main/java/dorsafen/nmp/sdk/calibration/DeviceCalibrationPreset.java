/*
 * Chooses a maximum bitrate and a decoder kind for the running device from a JSON table of device
 * profiles. parseJSONData must run first: it fills a list of specific profiles keyed by
 * identification strings, and two maps of generic profiles grouped by core count and split by NEON
 * support. calibrateDevice scores the Build identity against each specific profile. When hardware
 * decoding is unsupported it falls back to the generic tables by CPU cores and frequency, and it
 * records whether hardware decoding applies, which foundHardwareDecoderProfile then reports.
 * getCodecList reuses the same scoring to pick a codec list.
 */
package dorsafen.nmp.sdk.calibration;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.info.DeviceCPU;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCalibrationPreset {

	public static final String DEVICE_PROFILES = "DeviceProfiles";
	public static final String	SPECIFIC = "Specific";
	public static final String	GENERIC = "Generic";
	public static final String  HARDWARE_DECODING_ENABLED = "HardwareDecodingEnabled";
	public static final String  HW_DECODER = "hardware";
	public static final String  SW_DECODER = "software";
	public static final String CPU_CORES = "CpuCores";
	public static final String CPU_NEON = "Neon";
	public static final String CPU_FREQ = "CpuFreq";
	public static final String MAX_BITRATE = "MaxBitRate";
	public static final String DECODER_TYPE = "Decoder";
	public static final String DEVICE_MANUFACTURER = "Manufacturer";
	public static final String DEVICE_MODEL = "Model";
	public static final String DEVICE_PRODUCT = "Product";
	public static final String DEVICE_DEVICE = "Device";
	public static final String DEVICE_BOARD = "Board";
	public static final String DEVICE_HARDWARE = "Hardware";

	public static final String CODECS = "Codecs";

	/**
	 * Built once when the class loads from the Build identity fields, so every scoring call
	 * compares against the same six strings.
	 */
	private static final DeviceInformation			CURRENT_DEVICE = new DeviceInformation(
			Build.MANUFACTURER,
			Build.MODEL,
			Build.PRODUCT,
			Build.DEVICE,
			Build.BOARD,
			Build.HARDWARE
	);
	
	/**
	 * Each map holds only the identity fields present in the JSON, plus MaxBitRate, optionally
	 * HardwareDecodingEnabled, and on Lollipop or later optionally Codecs; the parse methods
	 * replace the whole list rather than appending.
	 */
	protected List<Map<String, Object>>					mSpecifics = new ArrayList<Map<String, Object>>();
	/**
	 * Keyed by core count; each list is sorted in place by CPUFreq whenever findBitrateByCores
	 * reads it.
	 */
	protected Map<Integer, List<GenericProfile>>				mNeonGenerics = new HashMap<Integer, List<GenericProfile>>(); 
	protected Map<Integer, List<GenericProfile>>				mNormalGenerics = new HashMap<Integer, List<GenericProfile>>();	
	
	public static final String TAG = "DeviceCalibrationPreset";

	/**
	 * Per-field results of compareFieldToProfile; 0 marks a field that is absent or empty on
	 * either side and so neither helps nor hurts a match.
	 */
	private static final int	FIELD_MATCH = 1;
	private static final int	FIELD_MISMATCH = -1;
	private static final int	FIELD_NULL = 0;
 	
	/**
	 * Written by each calibrateDevice call according to the path that produced the bitrate; it
	 * stays false until the first call.
	 */
	private boolean 	mIsHWDecoderProfile  = false;
	
	/**
	 * Orders generic profiles by ascending CPUFreq so findBitrateByCores can walk from the fastest
	 * entry downward.
	 */
	private class SortGenericProfile implements Comparator<Object> {
		public final int compare(Object a, Object b) {
			GenericProfile profileA = (GenericProfile)a;
			GenericProfile profileB = (GenericProfile)b;
			int diff = (profileA.CPUFreq - profileB.CPUFreq);

			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			}
			return 0;
		}
	}
	
	private class SortInteger implements Comparator<Object> {
		public final int compare(Object a, Object b) {
			int intA = (Integer)a;
			int intB = (Integer)b;

			if (intA > intB) {
				return 1;
			} else if (intA < intB) {
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * Sorts the list ascending by CPUFreq, then scans from the top for the first profile whose
	 * frequency does not exceed the device's. For example, with entries 1000000→2000 and
	 * 1500000→4000 and a frequency of 1200000, the result is 2000. It returns -1 when every entry
	 * is faster than the device.
	 */
	private int findBitrateByCores(final int frequency, final List<GenericProfile> genericlist)
	{
		Collections.sort(genericlist, new SortGenericProfile());
		for (int j = (genericlist.size() - 1); j >= 0; j--) {
			final GenericProfile profile = genericlist.get(j);
			if (profile.CPUFreq <= frequency) {
				NMPLog.i(TAG, "closest max bitrate: " + profile.MaxBitrate);
				return profile.MaxBitrate;
			}
		}
		return -1;
	}
	
	protected int calibrateByGenericProfile(final DeviceCPU cpu) {
		NMPLog.d(TAG, "Enter with cpu " + cpu);
		int bitrate = -1;
		// NEON devices are matched only against NEON profiles, and others only against non-NEON
		// ones.
		Map<Integer, List<GenericProfile>> genericProfiles = cpu.neon ? mNeonGenerics : mNormalGenerics;

		if (genericProfiles.isEmpty()) {
			NMPLog.e(TAG, "Leave with no valid generic profiles based on neon/non-neon");
			return -1;
		}

		List<Integer> coresList = new ArrayList<Integer>(genericProfiles.keySet());
		Collections.sort(coresList, new SortInteger());
		// Scales the CPU frequency by one million to put it on the same scale as CPUFreq from the
		// JSON; for example 1.5 becomes 1500000.
		int frequency = (int)(cpu.frequency * 1e6f);
		// Walks the core counts from largest to smallest and uses the first that does not exceed
		// the device's. If that group has no entry slow enough, it keeps going to smaller groups.
		// For example, with keys 2, 4 and 8 and a six-core device, it tries 4 and then 2.
		for (int i = (coresList.size() - 1); i >= 0; i--) {
			int genericCores = coresList.get(i);
			if (genericCores <= cpu.cores) {
				NMPLog.i(TAG, "closest generic cores: " + genericCores);
				bitrate = findBitrateByCores(frequency, genericProfiles.get(genericCores));
				if (bitrate >= 0) {
					// A generic match always means software decoding.
					this.mIsHWDecoderProfile = false;
					break;
				}
			}
		}
		NMPLog.d(TAG, "Leave with " + bitrate);
		return bitrate;
	}

	/**
	 * For example, a profile giving only Manufacturer and Model, both equal to the device's
	 * ignoring case, scores 2, while a third field that differs drops the score to 0.
	 */
	private int scoreDeviceToProfileMatch(final DeviceInformation device, final Map<String,Object> profile) {
		List<Integer> modifierScore = new ArrayList<Integer>();
		modifierScore.add(compareFieldToProfile(device.getManufacturer(), (String) profile.get(DEVICE_MANUFACTURER)));
		modifierScore.add(compareFieldToProfile(device.getModel(),        (String) profile.get(DEVICE_MODEL)));
		modifierScore.add(compareFieldToProfile(device.getProduct(),      (String) profile.get(DEVICE_PRODUCT)));
		modifierScore.add(compareFieldToProfile(device.getDevice(),       (String) profile.get(DEVICE_DEVICE)));
		modifierScore.add(compareFieldToProfile(device.getBoard(),        (String) profile.get(DEVICE_BOARD)));
		modifierScore.add(compareFieldToProfile(device.getHardware(),     (String) profile.get(DEVICE_HARDWARE)));

		// Any mismatching field disqualifies the profile; otherwise count the matching fields.
		int score = 0;
		for (Integer modifier : modifierScore) {
			if (modifier == FIELD_MISMATCH) {
				return 0;
			} else if (modifier == FIELD_MATCH) {
				score++;
			}
		}

		return score;
	}

	protected int compareFieldToProfile(final String field, final String profile) {
		if ( field != null && profile != null && !(field.isEmpty()) && !(profile.isEmpty()) ) {
			return field.equalsIgnoreCase(profile) ? FIELD_MATCH : FIELD_MISMATCH;
		}
		return FIELD_NULL;
	}

	/**
	 * Keeps the profile with the highest score. Because the comparison is strict, ties go to the
	 * earlier profile, and profiles scoring 0 are never chosen. For the winner, hardware decoding
	 * is reported only if the platform supports it and the profile does not set
	 * HardwareDecodingEnabled to false. Returns -1 when nothing scored above 0.
	 */
	protected int calibrateBySpecificProfile(final DeviceInformation device) {
		int score = 0;
		int bestBitrate = -1;
		for (final Map<String, Object> profile : mSpecifics) {
			int tempscore = scoreDeviceToProfileMatch(device, profile);
			if (tempscore > score) {
				score = tempscore;
				bestBitrate = (Integer)profile.get(MAX_BITRATE);
				if (profile.containsKey(DeviceCalibrationPreset.HARDWARE_DECODING_ENABLED)) {
					mIsHWDecoderProfile = DeviceCalibration.isHWDecodeSupported() && ((Boolean) profile.get(DeviceCalibrationPreset.HARDWARE_DECODING_ENABLED));
				} else {
					mIsHWDecoderProfile = DeviceCalibration.isHWDecodeSupported();
				}
			}
		}
		if (bestBitrate >= 0) {
			NMPLog.i(TAG, "Matched device: " + device.getModel() + ", max bitrate: " + bestBitrate + ", decoder: " + (mIsHWDecoderProfile?HW_DECODER:SW_DECODER));
		}
		return bestBitrate;
	}
	
	/**
	 * Find the best bitrate to use on this device
	 * First look through the specific profiles of devices looking for a match
	 * If no specifics match then look the generics based on the devices cpu
	 * If no match to generics either then set to default value.
	 * 
	 * @param cpu the CPU information of the device, may be null
	 * @return the max bitrate found, or 0 if no profile matched
	 */
	public int calibrateDevice(final DeviceCPU cpu) {
		NMPLog.i(TAG, "Enter");
		// Specific profiles take precedence; the generic tables are consulted only when none
		// matched.
		int bitrate = calibrateBySpecificProfile(CURRENT_DEVICE);
		/*
		If (HW decoder is supported) then use the default max bitrate
		else (SW decoder is required)
			If no specific profile is found then use a generic one based on CPU parameters
		 */
		if ((bitrate == -1) && (cpu != null)) {
			if (!DeviceCalibration.isHWDecodeSupported()) {
				bitrate = calibrateByGenericProfile(cpu);

			}
		}
		if (bitrate == -1) {
			// For the default path the decoder flag simply follows platform support, and 0 is
			// returned in place of -1.
			mIsHWDecoderProfile = DeviceCalibration.isHWDecodeSupported();
			bitrate = 0;
		}
		NMPLog.i(TAG, "Leave - bitrate:" + bitrate);
		return bitrate;
	}

	/**
	 * Reflects only the most recent calibrateDevice call.
	 */
	public boolean foundHardwareDecoderProfile()
	{
		return this.mIsHWDecoderProfile;
	}

	/**
	 * Uses the same scoring as calibrateBySpecificProfile, but only profiles carrying Codecs
	 * replace the result. A better-scoring profile without Codecs still raises the score bar yet
	 * leaves the earlier list in place. The result is empty when nothing matched.
	 */
	public List<String> getCodecList() {
		NMPLog.d(TAG, "Enter");
		int score = 0;
		List<String> bestCodecList = new ArrayList<String>();
		for (final Map<String, Object> profile : mSpecifics) {
			int tempscore = scoreDeviceToProfileMatch(CURRENT_DEVICE, profile);
			if (tempscore > score) {
				score = tempscore;
				if (profile.containsKey(CODECS)) {
					bestCodecList = (List<String>) profile.get(CODECS);
				}
			}
		}
		if (!bestCodecList.isEmpty()) {
			NMPLog.i(TAG, "Matched device: " + CURRENT_DEVICE.getModel());
		}
		NMPLog.d(TAG, "Leave with " + bestCodecList);
		return bestCodecList;
	}

	private void addFieldToProfile(final JSONObject jsonProfile, final String field, final Map<String, Object> profile) throws JSONException {
		// An absent field is left out of the profile, where scoring treats it as neutral.
		if (jsonProfile.has(field)) {
			profile.put(field, jsonProfile.getString(field));
		}
	}

	private int getIntegerField(final JSONObject profile, final String field) throws JSONException {
		// A missing key yields 0.
		return profile.has(field) ? profile.getInt(field) : 0;
	}

	/**
	 * Take the generic device profiles from the JSON and parse them
	 * @param profiles The JSON array containing the generic profiles
	 * @throws JSONException
	 */
	private void parseGenericProfiles(final JSONArray profiles) throws JSONException {
		
		// Builds into fresh maps and assigns the fields only at the end, so a JSONException
		// part-way leaves the previous generic tables untouched.
		Map<Integer, List<GenericProfile>> neonGenerics = new HashMap<Integer, List<GenericProfile>>(); 
		Map<Integer, List<GenericProfile>> normalGenerics = new HashMap<Integer, List<GenericProfile>>();
		if (profiles != null) {
			for (int i = 0; i < profiles.length(); i++) {
				final JSONObject profile = profiles.getJSONObject(i);
				GenericProfile generic = new GenericProfile();
				generic.CPUCores = getIntegerField(profile, CPU_CORES);
				generic.CPUNeon = getIntegerField(profile, CPU_NEON);
				generic.CPUFreq = getIntegerField(profile, CPU_FREQ);
				generic.MaxBitrate = getIntegerField(profile, MAX_BITRATE);
				// Only a Neon value of exactly 1 counts as NEON; 0, a missing key or any other
				// number goes to the non-NEON table.
				Map<Integer, List<GenericProfile>> genericProfiles = generic.CPUNeon == 1 ? neonGenerics : normalGenerics;
				List<GenericProfile> genericList = genericProfiles.get(generic.CPUCores);
				if (genericList == null) {
					genericList = new ArrayList<GenericProfile>();
					genericProfiles.put(generic.CPUCores, genericList);
				}
				genericList.add(generic);
			}
		}
		mNeonGenerics = neonGenerics;
		mNormalGenerics = normalGenerics;
	}

	/**
	 * Take the specific device profiles from the JSON and parse them
	 * @param profiles The JSON array containing the specific profiles
	 * @throws JSONException
	 */

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	private void parseSpecificDeviceProfiles(final JSONArray profiles) throws JSONException {

		List<Map<String, Object>> specificProfiles = new ArrayList<Map<String, Object>>();
		if (profiles != null) {
			for (int i = 0; i < profiles.length(); i++) {
				final JSONObject jsonProfile = profiles.getJSONObject(i);
				Map<String, Object> profile = new HashMap<String, Object>();
				addFieldToProfile(jsonProfile, DEVICE_MANUFACTURER, profile);
				addFieldToProfile(jsonProfile, DEVICE_MODEL, profile);
				addFieldToProfile(jsonProfile, DEVICE_PRODUCT, profile);
				addFieldToProfile(jsonProfile, DEVICE_DEVICE, profile);
				addFieldToProfile(jsonProfile, DEVICE_BOARD, profile);
				addFieldToProfile(jsonProfile, DEVICE_HARDWARE, profile);

				// Decoder values other than hardware or software, in any case, add no key, so
				// scoring then relies on platform support alone.
				if (jsonProfile.has(DECODER_TYPE)) {
					if (HW_DECODER.equalsIgnoreCase(jsonProfile.getString(DECODER_TYPE))) {
						profile.put(HARDWARE_DECODING_ENABLED, true);
					}
					else if (SW_DECODER.equalsIgnoreCase(jsonProfile.getString(DECODER_TYPE))) {
						profile.put(HARDWARE_DECODING_ENABLED, false);
					}
				}

				if (jsonProfile.get(MAX_BITRATE) != null) {
					profile.put(MAX_BITRATE, jsonProfile.getInt(MAX_BITRATE));
				}

				// Codec lists are read only on Lollipop or later; an empty array is not stored,
				// which lets getCodecList skip the profile.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					if (jsonProfile.has(CODECS)) {
						JSONArray codecArray = jsonProfile.getJSONArray(CODECS);
						List<String> codecList = new ArrayList<String>();
						for (int j = 0; j < codecArray.length(); j++) {
							codecList.add(codecArray.get(j).toString());
						}
						if (!codecList.isEmpty()) {
							profile.put(CODECS, codecList);
						}
					}
				}
				specificProfiles.add(profile);
			}
		}
		// As with the generic tables, the field is replaced only after every entry parsed without
		// error.
		mSpecifics = specificProfiles;
	}
	
	/**
	 * Take the JSONString and parse it to create the generic and specific profiles
	 * @param jsonData the JSON text containing the device profiles
	 * @return true if the profiles were parsed, false otherwise
	 */
	public boolean parseJSONData(String jsonData) {
		NMPLog.always(TAG, "Enter with jsonData: " + jsonData);
		
		JSONArray specifics = null;
		JSONArray generics = null;
		
		if (jsonData == null) {
			NMPLog.e(TAG, "Leave with invalid String");
			return false;
		}
		try {
			// A text that does not parse, or one without a DeviceProfiles object, makes the whole
			// call return false without touching the current tables.
			final JSONObject configuration = new JSONObject(jsonData);
			JSONObject deviceProfile = configuration.getJSONObject(DeviceCalibrationPreset.DEVICE_PROFILES);
			
			try {
				// A missing Specific or Generic array stays null, and its table is then reset to
				// empty rather than failing the parse.
				specifics = deviceProfile.optJSONArray(DeviceCalibrationPreset.SPECIFIC);
			    generics = deviceProfile.getJSONArray(DeviceCalibrationPreset.GENERIC);
			} 
			catch (JSONException e) {
				NMPLog.w(TAG, "fetching specifics/generics array failed " + e);
			} 
		}
		catch (JSONException e) {
			NMPLog.e(TAG, "Leave with Error fetching DeviceProfiles: " + e);
			return false;
		}
		try {
			// Specifics are replaced before generics are parsed, so a failure in the generic
			// section returns false with the new specifics already in place.
			parseSpecificDeviceProfiles(specifics);
		} 
		catch (JSONException e) {
			NMPLog.e(TAG, "Leave with error parsing device specifics: " + e);
			return false;
		}
		try {
			parseGenericProfiles(generics);
		} 
		catch (JSONException e) {
			NMPLog.e(TAG, "Leave with error parsing device generics: " + e);
			return false;
		}
		NMPLog.d(TAG, "Leave");
		return true;
	}
}
