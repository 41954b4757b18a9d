/*
 * Ad events as small value types. ObjectEvent carries nothing and is used through its shared
 * INSTANCE. AlreadyLoading and RequestedEvent each carry an AdType and count as equal when their
 * types match, so an event can be compared against a freshly built one. LoadingFailedEvent carries
 * a reason string and compares by that text.
 */
package adstate;

import java.util.Objects;

/**
 * Events describing the processes and the state of a requested ad.
 */
public interface AdEvent {
    final class ObjectEvent implements AdEvent {
        public static final ObjectEvent INSTANCE = new ObjectEvent();
    }

    final class AlreadyLoading implements AdEvent {
        public final AdType adType;

        public AlreadyLoading(AdType adType) {
            this.adType = adType;
        }

        public final AdType getAdType() {
            return adType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // instanceof also rejects null and every other event class, so
            // AlreadyLoading(REWARDED) never equals RequestedEvent(REWARDED).
            if (!(o instanceof AlreadyLoading)) {
                return false;
            }
            AlreadyLoading other = (AlreadyLoading) o;
            // Enum constants are single objects, so == compares types exactly; a null adType
            // matches only another null.
            return adType == other.adType;
        }

        @Override
        public int hashCode() {
            // Built from the same field that equals compares, so equal events hash alike and work
            // as map or set keys.
            return adType.hashCode();
        }

        @Override
        public String toString() {
            return "AlreadyLoading(adType=" + adType + ")";
        }
    }

    final class RequestedEvent implements AdEvent {
        public final AdType adType;

        public RequestedEvent(AdType adType) {
            this.adType = adType;
        }

        public final AdType getAdType() {
            return adType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RequestedEvent)) {
                return false;
            }
            RequestedEvent other = (RequestedEvent) o;
            // Same rule as AlreadyLoading: RequestedEvent(INTERSTITIAL) equals any other
            // RequestedEvent(INTERSTITIAL).
            return adType == other.adType;
        }

        @Override
        public int hashCode() {
            return adType.hashCode();
        }

        @Override
        public String toString() {
            return "RequestedEvent(adType=" + adType + ")";
        }
    }

    final class LoadingFailedEvent implements AdEvent {
        public final String reason;

        public LoadingFailedEvent(String reason) {
            this.reason = reason;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LoadingFailedEvent)) {
                return false;
            }
            LoadingFailedEvent other = (LoadingFailedEvent) o;
            // Objects.equals treats two null reasons as equal instead of throwing.
            return Objects.equals(reason, other.reason);
        }

        @Override
        public int hashCode() {
            return reason.hashCode();
        }

        @Override
        public String toString() {
            return "LoadingFailedEvent(reason=" + reason + ")";
        }
    }
}
