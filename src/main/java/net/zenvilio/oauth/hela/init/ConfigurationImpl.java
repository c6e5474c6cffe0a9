package net.zenvilio.oauth.hela.init;

import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import net.zenvilio.oauth.hela.HelaLoginModule;

/**
 * JAAS configuration that gives every login name one REQUIRED HelaLoginModule entry with the
 * options it was built with.
 */
public class ConfigurationImpl extends Configuration {

    private Map<String, ?> options;

    public ConfigurationImpl(Map<String, ?> options) {
        this.options = options;
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry(HelaLoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
    }
}
