/*
 * Static helpers for the rest of the program: finding the directory the code runs from, reading a
 * "config=" startup argument, formatting the current time, running an external command and
 * capturing its standard output, and converting map keys and values. The methods share no state
 * apart from the logger, so they can be called in any order.
 */
package dsic.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 응용프로그램의 유틸	
 */
public final class AppUtils {
	
	static final Logger logger = LoggerFactory.getLogger(AppUtils.class);
	
	public static String getAppDirectory() {
		return getAppDirectory(null);
	}
	
	/**
	 * With a null argument the current working directory is returned; otherwise the result is the
	 * path part of the code source location that loaded the object's class, such as its jar file
	 * or classes folder.
	 */
	public static String getAppDirectory(Object obj) {
		Class cls = null;
		if(obj == null) {
			return System.getProperty("user.dir");
		}else {
			cls = obj.getClass();
		}
		
		ProtectionDomain d = cls.getProtectionDomain(); 
		CodeSource src = d.getCodeSource(); 
		URL url = src.getLocation(); 
		return url.getPath();
	}
	
	/**
	 * Returns the text after the first argument that starts with "config=", e.g. {"-v",
	 * "config=/etc/app.conf"} gives "/etc/app.conf", and later "config=" entries are ignored. It
	 * returns null when args is null or empty or nothing matches, and a bare "config=" gives "".
	 */
	public static String getConfigPath(String[] args) {
		String configPath = null;
		if(args != null && args.length >= 1) { // 옵션을 통해서 설정 값을 전달해 달라고 요청한다. 
			boolean is_break = false;
	 	
			for(String item : args) {
				if(item.startsWith("config=")) {
					is_break = true;
					configPath = item.substring("config=".length());
				}
				if(is_break) {
					break;
				}
			}
			logger.debug(String.format("@@ Configuration from (%s)", configPath));
			return configPath;
		}else {
			logger.debug("@@ Skipped loading configuration.");
			return null;
		}
	}
	
	/**
	 * 날자를 스트링으로 변환
	 * @param format
	 * @return
	 */
	public static String getSimpleDate(String format) {
		// A new formatter is built on every call, so no formatter instance is shared between
		// threads.
		DateFormat df = new SimpleDateFormat(format);
		return df.format(System.currentTimeMillis() );
	}
	
	/**
	 * 날자를 스트링으로 변환
	 * @return "yyyy-MM-dd HH:mm:ss" format
	 */
	public static String getSimpleDate() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(System.currentTimeMillis() );
	}
	
	
	/**
	 * 콘솔 명령을 수행합니다.
	 * 
	 * @param processPath
	 * @throws Exception
	 */
	public static ProcessResult executeProcess(String[] processPath) throws Exception {
        // Only stdout is read below; stderr goes to this program's own, so it never fills up.
        Process p = new ProcessBuilder(processPath).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        
        // The 0 and "" are placeholders; both are overwritten once the process has ended.
        ProcessResult pr = new ProcessResult(0, "");
 
        // 출력을 먼저 읽어야 출력 버퍼가 가득 차도 프로세스가 멈추지 않는다.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(p.getInputStream()));
        
        StringBuilder sb = null;
        
        String line = reader.readLine();
        
        // sb is created only when there is at least one line, so a command with no output yields a
        // null message rather than "".
        if(line != null) {
        	sb = new StringBuilder();
	        while(line != null) {
	            // Every line, including the last, ends with "\r\n" whatever the platform, so
	            // "a\nb" becomes "a\r\nb\r\n".
	            sb.append(line).append("\r\n");
	            line = reader.readLine();
	        }
	    }
        
        reader.close();
        // Waiting only after stdout reaches end of stream means exitValue() below is read from a
        // finished process.
        p.waitFor(); 
        pr.setExitValue(p.exitValue());
        pr.setOutputMessage(sb == null ? null : sb.toString());
        
        return pr;
	}

	/**
	 * An empty map is returned as the same instance, while a non-empty one is copied into a new
	 * HashMap. Keys are lowercased with the default locale, and if two keys differ only in case
	 * the one iterated last wins.
	 */
	public final static Map<String, Object> toLowerCaseKeyMap(Map<String, Object> inputMap){
		if(inputMap == null) {
			return null;
		}
		if(inputMap.isEmpty()) {
			return inputMap;
		}else {
			Map<String, Object> outputMap = new HashMap<String, Object>();
			Set<Map.Entry<String,Object>> entrySet = inputMap.entrySet();
			for(Map.Entry<String, Object> entry: entrySet) {
				outputMap.put(entry.getKey().toLowerCase(),entry.getValue());
			}
			return outputMap;
		}
	}
	
	/**
	 * Keys stay as they are and each non-null value is replaced by its toString() text, while null
	 * values stay null. An empty input map comes back unchanged as the same instance.
	 */
	public final static Map<String, Object> toStringMap(Map<String, Object> inputMap){
		if(inputMap == null) {
			return null;
		}
		if(inputMap.isEmpty()) {
			return inputMap;
		}else {
			Map<String, Object> outputMap = new HashMap<String, Object>();
			Set<Map.Entry<String,Object>> entrySet = inputMap.entrySet();
			for(Map.Entry<String, Object> entry: entrySet) {
				outputMap.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
			}
			return outputMap;
		}
	}
	
	public final static String asString(Object o) {
		if(o == null) return null;
		if(o instanceof String) {
			return (String)o;
		} 
		else if(o instanceof byte[]) {
			// The byte array is decoded with the platform default charset.
			return new String((byte[])o);
		}else {
			return o.toString();
		}
	}
	
	public final static Object safeGet(Map<String, Object> resultMap, String key){
		// A null map and a missing or null value both give "", so the caller always gets a
		// non-null result.
		if(resultMap == null) return "";
		Object o = resultMap.get(key);
		if(o == null) return "";
		return o;
	}

	public final static String safeGetAsString(Map<String, Object> resultMap, String key){
		if(resultMap == null) return "";
		Object o = resultMap.get(key);
		if(o == null) return "";
			
		return asString(o);
	}

	/**
	 * Map 에 있는 값이 비어 있는지 확인합니다. 
	 * @param paramMap 맵
	 * @param str 키
	 * @return
	 */
	private final static boolean isEmpty(Map<String, Object> paramMap, String str) {
		// A null or blank key counts as empty; a present value is cast to String and counts as
		// empty when it is only whitespace.
		if(paramMap == null || str == null) {
			return true;
		}else {
			if(str.trim().length() < 1) return true;
			
			Object val = paramMap.get(str);
			if(val == null || ((String)val).trim().length() < 1) {
				return true;
			}else {
				return false;
			}
		}
	}

	public final static boolean isEmpty(String str) {
		if(str == null) return true;
		// Whitespace-only text counts as empty, e.g. "  " returns true.
		if(str.trim().length() < 1) return true;
		return false;
	}
	
}
