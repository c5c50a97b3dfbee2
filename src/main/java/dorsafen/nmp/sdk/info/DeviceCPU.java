/*
 * Reads CPU facts from Linux proc and sys files and keeps them in public fields. populateInfo
 * reads /proc/cpuinfo once as text. The core count and NEON support are taken from that text
 * through getCPUInfoField, and the maximum frequency comes from cpu0's cpufreq file. Read and
 * parse failures are logged and fall back to defaults rather than throwing. toJSONString and
 * toString only format whatever the fields hold at that moment.
 */
package dorsafen.nmp.sdk.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;

public class DeviceCPU
{
	private static final String TAG = "DeviceCPU";
	private String mCpuInfoPath = "/proc/cpuinfo";
	private String mCpuMaxFrequencyPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	private String mSysDevicesCpuDir = "/sys/devices/system/cpu/";
	/**
	 * Both flags are set from os.arch in the constructor. If either is true, getCpuNeon returns
	 * false without looking at Features.
	 */
	private boolean mOS_ARCH_i686;
	private boolean mOS_ARCH_x86;

	public int cores = 1;
	public float frequency = 0.0f;
	public boolean neon = false;
	
	public DeviceCPU()
	{
		super();
		mOS_ARCH_i686 = System.getProperty("os.arch").contentEquals("i686");
		mOS_ARCH_x86 = System.getProperty("os.arch").contains("x86");
	}

	/**
	 * Returns the text after "name\t: " or, failing that, after "name: ", up to the end of that
	 * line, or "" if neither key exists. Because the key starts with a newline, a field on the
	 * very first line is not found. Example: "\nFeatures\t: half neon\n" with name Features gives
	 * "half neon".
	 */
	private String getCPUInfoField( String cpuinfo, String name )
	{
		String key = "\n" + name + "\t: ";
		int index = cpuinfo.indexOf( key );
		if( -1 == index ){
			key = "\n" + name + ": ";
			index = cpuinfo.indexOf( key );
			if( -1 == index ){
				return "";
			}
		}
		index += key.length();
		int lineEnd = cpuinfo.indexOf( "\n", index );
		// Safe because readFile ends every line with a newline, so lineEnd is never -1.
		return cpuinfo.substring( index, lineEnd );
	}

	/**
	 * A result of 0 means the "cpu cores" field was absent or empty, so the count falls back to
	 * the cpuN entries under /sys/devices/system/cpu.
	 */
	private int getCpuCores( final String cpuinfo )
	{
		int cores = getCpuPhysicalCores(cpuinfo);
		if( 0 == cores ){
			cores = getCpuLogicCores( mSysDevicesCpuDir );
		}
		return cores;
	}
	
	private int getCpuFrequency( String frequencyFile )
	{
		String freq = readFile( frequencyFile );
		int ret = 0;
		if( (null == freq) || freq.isEmpty() ){
			ret = 0;
		}else{
			try{
				// trim removes the newline that readFile appends, so "2400000\n" parses as
				// 2400000.
				ret = Integer.parseInt( freq.trim() );
			}catch( NumberFormatException ex ){
				ret = 0;
				NMPLog.e( TAG, " max frequency format exception, please check...-->> "+freq );
				NMPLog.e( TAG, ex.getMessage());
			}
		}
		NMPLog.d( TAG, " Frequency -->> " + ret );
        return ret;
	}

	private int getCpuLogicCores( String cpuPath)
	{
		class CpuFilter implements FileFilter{
			@Override
			public boolean accept( File pathname )
			{
				// Only one digit is accepted, so the names cpu0 to cpu9 count, while cpufreq,
				// cpuidle and two-digit names do not.
				if( Pattern.matches( "cpu[0-9]", pathname.getName() ) ){
					return true;
				}
				return false;
			}
		}
		
		int cores = 1;
		try{
	        File dir = new File(cpuPath);
	        File[] files = dir.listFiles( new CpuFilter() );
	        // If the directory can't be listed, listFiles gives null, and the exception caught
	        // below keeps the default of 1.
	        cores=files.length;
	        NMPLog.d( TAG, "Logic CPU Count: "+cores);
		}catch( Exception e){
	        NMPLog.e( TAG, "CPU Count: Failed."+ e.getMessage() );
		}
    	return cores;
	}

	private boolean getCpuNeon( String cpuinfo )
	{
		NMPLog.v( TAG, "Enter" );
        String arch=getCPUInfoField( cpuinfo, "CPU architecture" );
        String feature=getCPUInfoField( cpuinfo, "Features" );
        boolean ret = false;
        
        // On x86 the result is always false; the inner branches differ only in what they log.
        if(mOS_ARCH_i686 || mOS_ARCH_x86) {
        	if(null != arch) {
        		if (arch.startsWith("7"))
        		{
        			NMPLog.d( TAG, "Leave with x86 and v7... ");
        		}else{
        			NMPLog.d( TAG, "Leave with x86 architecture... ");
        		}
        	}else {
        		NMPLog.e( TAG, "Leave with arch info is null ,x86 architecture... ");
        	}  	
			return false;
        }else if(null == arch) {
        	NMPLog.e( TAG, "Leave with arch info is null, not x86 architecture... ");
			return false;
        }

        // A missing Features field gives "", so the result is false rather than an exception.
        // 64-bit Arm lists NEON as asimd.
        ret = feature.contains("neon") || feature.contains("asimd");
        
        if( ret ){
	        NMPLog.v( TAG, "Leave with  " + ret );
			return true;
        }
        
		NMPLog.v( TAG, "Leave with  " + ret );
		return false;
	}

	private int getCpuPhysicalCores( final String cpuinfo )
	{
		String cores = getCPUInfoField( cpuinfo, "cpu cores" );
		int ret = 0;
		NMPLog.d( TAG, "cpu cores -->> ["+cores+"]" );
		if( (null == cores) || cores.isEmpty() ){
			ret = 0;
		}else{
			try{
				// If the value can't be parsed, the result is 1 rather than 0, so getCpuCores does
				// not fall back to counting directories.
				ret = Integer.parseInt( cores );
			}catch( NumberFormatException ex ){
				ret = 1;
				NMPLog.e( TAG, " error cpu cores format -->> " + cores );
				NMPLog.e( TAG, ex.getMessage() );
			}
		}
        return ret;
	}

	private String readFile( String filename )
	{
		String ret = "";
		File file = new File( filename );
		BufferedReader reader = null;

		// A missing file or a read error yields whatever text was gathered so far, possibly "",
		// which callers treat as absent fields.
		if(file.exists()){
			try{
				reader = new BufferedReader( new FileReader( file ) );
				String data = null;
				while ( ( data = reader.readLine() ) != null ) {
					// The newline that readLine strips is added back, because the keys in
					// getCPUInfoField begin with a newline.
					ret += data + '\n';
				}
			}catch( IOException ioex ){
				NMPLog.e( TAG, " io exception-->> " + ioex.toString() + ", please check... " );
			}finally{
				if( null != reader ){
					try{
						reader.close();
					}catch( IOException ioex ){
						NMPLog.w( TAG, "Close file reader cause exception, " + ioex.getMessage() );
					}
				}
			}
		}
		return ret;
	}

	public void populateInfo()
	{
		String cpuinfo = readFile( mCpuInfoPath );
		cores = getCpuCores( cpuinfo );
		// cpuinfo_max_freq is in kHz; frequency is reported in GHz
		frequency = getCpuFrequency( mCpuMaxFrequencyPath ) / 1E06F;
		neon = getCpuNeon( cpuinfo );
	}

	public String toJSONString()
	{
		// The values are written without quotes, so the object holds two numbers and a boolean,
		// for example {"cores":4,"frequency":2.4,"neon":true}.
		return "{\"cores\":" + cores +
				",\"frequency\":" + frequency +
				",\"neon\":" + neon +
				"}";

	}

	@Override
	public String toString()
	{
		return	"DeviceCPU : \n" +
				"cores : '" + cores + "'\n" +
				"frequency : '" + frequency + "'\n" +
				"neon : '" + neon + "'\n";
	}
}
