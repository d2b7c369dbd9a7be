// Replaces com.twipemobile.lib.ersdk.elements.userdata.UserData of the reading-analytics SDK
// com.twipemobile.lib.ersdk, which is not served by any registry.
package com.twipemobile.lib.ersdk.elements.userdata;

/**
 * The reader: a user reference and the kind of user.
 */
public class UserData {
    private final String type;
    private final String userReference;

    private UserData(Builder builder) {
        this.type = builder.type;
        this.userReference = builder.userReference;
    }

    public String getType() {
        return type;
    }

    public String getUserReference() {
        return userReference;
    }

    public static class Builder {
        private String type;
        private String userReference;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setUserReference(String userReference) {
            this.userReference = userReference;
            return this;
        }

        public UserData build() {
            return new UserData(this);
        }
    }
}
