/*
 * Holds organization details as Gson reads them, both from the backend and from the JSON that
 * DataManager stores. Gson fills the private fields by reflection, and the class exposes them
 * through getters only. The nested HelpAndSupport carries the help-and-support deeplink.
 */
package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

public class OrganizationDetails {
    private String orgName;
    private String latestApkVersion;
    /**
     * A version code absent from the JSON stays 0, which is also what DataManager returns when no
     * details are stored.
     */
    private int latestApkVersionCode;
    private String apkURL;
    private String privacyPolicyUrl;
    private int isPromotionalNotificationsOn;
    private HelpAndSupport helpAndSupport;

    public static class HelpAndSupport {
        private DeeplinkModel deeplink;

        public DeeplinkModel getDeeplink() {
            return deeplink;
        }
    }

    public String getOrgName() {
        return orgName;
    }

    public String getLatestApkVersion() {
        return latestApkVersion;
    }

    public int getLatestApkVersionCode() {
        return latestApkVersionCode;
    }

    public String getApkURL() {
        return apkURL;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public int getIsPromotionalNotificationsOn() {
        return isPromotionalNotificationsOn;
    }

    public HelpAndSupport getHelpAndSupport() {
        return helpAndSupport;
    }
}
