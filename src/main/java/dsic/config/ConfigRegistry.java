package dsic.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the properties of one config file for the whole program. An absent key reads as 0, false
 * or null; a path that is null or can't be read leaves the registry empty.
 */
public class ConfigRegistry {
    final static Logger logger = LoggerFactory.getLogger(ConfigRegistry.class);
    final static ConfigRegistry instance = new ConfigRegistry();

    public enum LoadingType {
        LOAD_NORMALLY
    }

    LoadingType loadingType = LoadingType.LOAD_NORMALLY;
    Properties props = new Properties();

    public static ConfigRegistry getInstance() {
        return instance;
    }

    public void setLoadingType(LoadingType loadingType) {
        this.loadingType = loadingType;
    }

    public void load(String path) {
        // A fresh Properties comes before the null check, so every call drops the keys of the file
        // loaded before, even when the new path is null or can't be read.
        props = new Properties();
        if (path == null) {
            logger.warn("@@ No configuration path given.");
            return;
        }

        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
            logger.info(String.format("@@ Loaded configuration from (%s)", path));

        } catch (Exception ex) {
            logger.warn(String.format("@@ Can't load configuration from (%s): %s", path, ex.getLocalizedMessage()));
        }
    }

    public String getStringProp(String key) {
        return props.getProperty(key);
    }

    public int getIntProp(String key) {
        String value = props.getProperty(key);
        // Only an absent key gives 0; a present value that is not a number throws
        // NumberFormatException. Spaces around the digits are trimmed first.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public boolean getBooleanProp(String key) {
        // Only "true", in any case, reads as true; an absent key or any other text gives false.
        return Boolean.parseBoolean(props.getProperty(key));
    }
}
