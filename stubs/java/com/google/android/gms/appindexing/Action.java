// Stand-in for Play services' App Indexing Action (not served); nothing reads its fields.
package com.google.android.gms.appindexing;

public class Action {
    public static class Builder {
        public Builder(String actionType) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
