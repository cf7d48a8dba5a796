package velverix.core.constants;

/**
 * The SDK's shared enums: push providers, location kinds, cached call kinds, request methods,
 * campaign triggers and campaign events.
 */
public class SdkEnums {

    public enum RegistrationType {
        None, All, GCM, FCM
    }

    public static class LocationContext {
        public enum LocationType {
            HOME, OFFICE, OTHER, TRANSPORT
        }
    }

    public static class ApiCallType {
        /**
         * The code is stored in the cache row, so it must not change between versions.
         */
        public enum ApiCallName {
            FRST_INITIALIZE_API(1), CMP_REPORTAPI(2);

            private final int code;

            ApiCallName(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }
    }

    public static class Http {
        public enum RequestMethod {
            GET_UrlType(1);

            private final int code;

            RequestMethod(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }
    }

    public static class CampaignTrigger {
        /**
         * Triggers are compared by identity, so callers pass the constant's own toString().
         */
        public enum TimeEventName {
            LOCATION, TIME, INTEREST, EVENTS, VARIABLES
        }
    }

    public static class CampaignEvent {
        /**
         * The name is the event key sent for the campaign event; codes 1000 and 1001 are the
         * answers the campaign screen reports.
         */
        public enum Type {
            CmpTypeReceived(1, "Campaign_Received"), CmpTypeViewed(2, "Campaign_Viewed"),
            CmpTypeRated(1000, "Campaign_Rated"), CmpTypeSurveyed(1001, "Campaign_Surveyed");

            private final int code;
            private final String name;

            Type(int code, String name) {
                this.code = code;
                this.name = name;
            }

            public int getCode() {
                return code;
            }

            public String getName() {
                return name;
            }

            @Override
            public String toString() {
                return name;
            }
        }
    }
}
