/*
 * Holds one inconsistency error as a numeric id, a type string and a message, with equality and
 * hash code computed over all three fields. The getMId/getMType/getMMessage accessors and the
 * getId/getType/getMessage accessors return the same fields. The nested builder offers another way
 * to construct an instance. Setters make instances mutable, so changing a field also changes the
 * hash code of an instance already held in a hash-based collection.
 */
package com.velvivo.model;

public class InconsistencyError {
    public static final String ERROR_ID = "id";
    public static final String TYPE = "type";
    public static final String MESSAGE = "message";
    public static final String TYPE_PROPERTY = "property";

    private long mId;
    private String mType;
    private String mMessage;

    public InconsistencyError(long mId, String mType, String mMessage) {
        this.mId = mId;
        this.mType = mType;
        this.mMessage = mMessage;
    }

    /**
     * Keeps equals symmetric with subclasses. A subclass overriding this to reject plain
     * InconsistencyError makes a.equals(b) and b.equals(a) both false.
     */
    public boolean canEqual(Object o) {
        return o instanceof InconsistencyError;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InconsistencyError)) {
            return false;
        }
        InconsistencyError other = (InconsistencyError) o;
        // Asks the other object rather than this one, so a subclass can refuse equality from
        // either side.
        if (!other.canEqual(this)) {
            return false;
        }
        if (getMId() != other.getMId()) {
            return false;
        }
        String type = getMType();
        String otherType = other.getMType();
        if (type == null ? otherType != null : !type.equals(otherType)) {
            return false;
        }
        String message = getMMessage();
        String otherMessage = other.getMMessage();
        if (message == null ? otherMessage != null : !message.equals(otherMessage)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        long id = getMId();
        String type = getMType();
        // Folds the 64-bit id into an int by XORing its high and low halves, then mixes in each
        // field with multiplier 59. For example, with id 1 and both strings null this gives (1 +
        // 59) * 59 = 3540, and then 3540 * 59 = 208860.
        int result = ((int) (id ^ id >>> 32) + 59) * 59 + (type == null ? 0 : type.hashCode());
        String message = getMMessage();
        return result * 59 + (message != null ? message.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "InconsistencyError(mId=" + getMId() + ", mType=" + getMType() + ", mMessage=" + getMMessage() + ")";
    }

    public long getMId() {
        return mId;
    }

    public void setMId(long mId) {
        this.mId = mId;
    }

    public String getMType() {
        return mType;
    }

    public void setMType(String mType) {
        this.mType = mType;
    }

    public String getMMessage() {
        return mMessage;
    }

    public void setMMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    /**
     * Returns the same field as getMId; the two getter sets coexist.
     */
    public long getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    public static InconsistencyErrorBuilder builder() {
        return new InconsistencyErrorBuilder();
    }

    public static class InconsistencyErrorBuilder {
        private long mId;
        private String mMessage;
        private String mType;

        /**
         * Package-private, so code outside this package obtains a builder through builder().
         */
        InconsistencyErrorBuilder() {
        }

        public InconsistencyErrorBuilder mId(long mId) {
            this.mId = mId;
            return this;
        }

        public InconsistencyErrorBuilder mMessage(String mMessage) {
            this.mMessage = mMessage;
            return this;
        }

        public InconsistencyErrorBuilder mType(String mType) {
            this.mType = mType;
            return this;
        }

        @Override
        public String toString() {
            return "InconsistencyError.InconsistencyErrorBuilder(mId=" + mId + ", mType=" + mType + ", mMessage="
                    + mMessage + ")";
        }

        /**
         * Fields never set keep their defaults: id 0, and type and message null.
         */
        public InconsistencyError build() {
            return new InconsistencyError(mId, mType, mMessage);
        }
    }
}
