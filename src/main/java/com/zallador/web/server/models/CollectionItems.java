package com.zallador.web.server.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * CollectionItems holds the selectable items of a collection: profile items, installation items and update manager settings.
 */
public class CollectionItems {
    
    /**
     * Default false; only initCollectionItems sets it to true, so items passed in through
     * setCollectionItems keep false unless the caller sets it.
     */
    public boolean shouldRunInstallationValidator;
    
    /**
     * Profile maps an installed profile to its selectable items.
     */
    public static class Profile {
        private String name;
        /**
         * Keys are paths relative to the profile root, with forward slashes. Insertion order is
         * kept, so items come out in the order they were added.
         */
        private Map<String, Boolean> items = new LinkedHashMap<String, Boolean>();
        
        /**
         * Leaves name null, while the public constructor rejects a null name with
         * NullPointerException.
         */
        private Profile() { }
        public Profile(String name) {
            this.name = Objects.requireNonNull(name);
        }
        
        /**
         * Gets the name of this profile.
         * 
         * @return the profile name
         */
        public String getName() {
            return name;
        }
        
        /**
         * A map of Relative Path to a boolean
         * @return the items of this profile
         */
        public Map<String, Boolean> getItems() {
            // Returns the live map, so changes made by the caller stay in this profile.
            return items;
        }
    }
    
    /**
     * UpdateManager is the item towards collection items of updatemanager.
     */
    public static class UpdateManager {
        private String directory;
        private boolean fixes;
        private boolean logs;
        
        /**
         * Null directory with fixes and logs off; CollectionItems starts with this instance.
         */
        private UpdateManager() {
            this(null, false, false);
        }
        
        public UpdateManager(String directory, boolean fixes, boolean logs) {
            this.directory = directory;
            this.fixes = fixes;
            this.logs = logs;
        }
        
        public String getDirectory() {
            return directory;
        }

        public boolean getFixes() {
            return fixes;
        }
        
        public boolean getLogs() {
            return logs;
        }
    }
    
    
    private List<Profile> profiles = new ArrayList<Profile>();
    private Map<String, Boolean> installItems = new LinkedHashMap<String, Boolean>();
    private UpdateManager updateManager = new UpdateManager();
    
    public List<Profile> getProfiles() {
        return profiles;
    }

    public Map<String, Boolean> getInstallItems() {
        return installItems;
    }
    
    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    /**
     * Accepts any object, such as a Path, through toString; "logs\\a.log" becomes "logs/a.log". A
     * null argument throws NullPointerException.
     */
    public static String forwardSlashPath(Object pathArg) {
        return pathArg.toString().replace('\\', '/');
    }
}
