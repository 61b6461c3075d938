/*
 * Holds process-wide settings (root directory, shared folder, remote-collector flag) and, per
 * sensor ID, two sets of encryption keys: server and poller. Each set is a map sorted by key ID.
 * Lookups use floorEntry, so a requested ID resolves to the stored key with the greatest ID not
 * above it, and Long.MAX_VALUE yields the newest key. The key methods synchronize on the single
 * instance; the directory and flag accessors do not.
 */
package com.me.itomagent.common.util;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonUtil {

    /**
     * Volatile is needed for double-checked locking, so a thread that sees a non-null reference
     * also sees the fully constructed object.
     */
    private static volatile CommonUtil instance = null;

    /**
     * Defaults to the JVM working directory captured when the instance is created; setRootDir
     * replaces it.
     */
    private String rootDir = System.getProperty("user.dir");

    /**
     * Static, so the flag belongs to the class rather than to the instance.
     */
    private static boolean isRemoteCollectorInstance = false;

    private String sharedFolder = null;

    /**
     * Maps sensor ID to its keys; read and written only inside synchronized methods.
     */
    private final NavigableMap<Long, EncryptionKeys> encryptionKeys = new TreeMap<>();

    private CommonUtil() {
        // Private constructor to prevent instantiation
    }

    public static CommonUtil getInstance() {
        // Checking first without the lock keeps calls after creation from locking at all.
        if (instance == null) { // Check if instance is already created
            synchronized (CommonUtil.class) { // Synchronize to handle multi-threading
                // Checked again under the lock so two threads that both passed the first check
                // create only one instance.
                if (instance == null) {
                    instance = new CommonUtil(); // Create new instance
                }
            }
        }
        return instance;
    }

    public void setIsRemoteCollector(boolean isRemoteCollector) {
        isRemoteCollectorInstance = isRemoteCollector;
    }

    public boolean isRemoteCollectorInstance() {
        return isRemoteCollectorInstance;
    }
    
    /**
     * Merges into the sensor's entry or creates one. A key is kept only when it is non-null and
     * its ID is nonzero, and a repeated ID overwrites. Example: server key ID 3, then ID 5, leaves
     * {3, 5}.
     */
    public synchronized void addEncyptionKeys(long sensorID,String pollerEncryptionKey,String serverEncryptionKey,long serverEncryptionKeyID,long pollerEncryptionID){
        EncryptionKeys keys = encryptionKeys.remove(sensorID);
        if(keys==null){
            NavigableMap<Long, String> serverEncryptionKeyMap = new TreeMap<>();
            if(serverEncryptionKey != null && serverEncryptionKeyID != 0){ 
                serverEncryptionKeyMap.put(serverEncryptionKeyID, serverEncryptionKey);
            }
            
            NavigableMap<Long, String> pollerEncryptionKeyMap = new TreeMap<>();
            if(pollerEncryptionKey != null && pollerEncryptionID != 0){ 
                pollerEncryptionKeyMap.put(pollerEncryptionID, pollerEncryptionKey);
            }
            
            keys = new EncryptionKeys(serverEncryptionKeyMap, pollerEncryptionKeyMap, sensorID);
        } else {
            if(serverEncryptionKey != null && serverEncryptionKeyID != 0){ 
                keys.serverDataEncryptKeys.put(serverEncryptionKeyID, serverEncryptionKey);
            }
            if (pollerEncryptionKey != null && pollerEncryptionID != 0){
                keys.pollerEncryptionKeys.put(pollerEncryptionID, pollerEncryptionKey);
            }
        }
        // Puts the entry back after the remove above, so the sensor always has an entry
        // afterwards, even if both keys were skipped.
        encryptionKeys.put(sensorID, keys);
        Logger.getLogger("rcout").log(Level.INFO,"Encryption keys added for sensor ID : " +sensorID);
    }
    
    /**
     * Replaces the whole entry. The maps are stored as given, so later changes by the caller show
     * through. Poller comes first here but second in the constructor.
     */
    public synchronized void addEncyptionKeys(long sensorID,NavigableMap<Long, String> pollerEncryptionKeys,NavigableMap<Long, String> serverEncryptionKeys){
        encryptionKeys.remove(sensorID);
        encryptionKeys.put(sensorID,new EncryptionKeys(serverEncryptionKeys,pollerEncryptionKeys,sensorID));
    }
    
    public synchronized EncryptionKeys getEncryptionKeys(long sensorID){
        return encryptionKeys.get(sensorID);
    }
    
    /**
     * Returns the poller key with the highest ID, or null when the sensor or its keys are absent.
     */
    public synchronized String getRCEncryptionKey(long sensorID){
        EncryptionKeys keys = encryptionKeys.get(sensorID);
        return keys!=null?keys.getPollerEncryptionKey(Long.MAX_VALUE):null;
    }
   
    public synchronized Long getLatestServerEncryptionKeyID(long sensorID){
        EncryptionKeys keys = encryptionKeys.get(sensorID);
        return keys!=null?keys.getLatestServerEncryptionID():null;
    }
    
    public synchronized Long getLatestPollerEncryptionKeyID(long sensorID){
        EncryptionKeys keys = encryptionKeys.get(sensorID);
        return keys!=null?keys.getLatestPollerEncryptionID():null;
    }
    
    /**
     * Floor lookup: with IDs {3, 5}, ID 4 returns the key stored under 3 and ID 2 returns null.
     */
    public synchronized String getServerEncryptionKey(long sensorID,long encryptionID){
        EncryptionKeys keys = encryptionKeys.get(sensorID);
        return keys!=null?keys.getServerEncryptionKey(encryptionID):null;
    }
    
    public synchronized String getPollerEncryptionKey(long sensorID,long encryptionID){
        EncryptionKeys keys = encryptionKeys.get(sensorID);
        return keys!=null?keys.getPollerEncryptionKey(encryptionID):null;
    }
    
    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }
    
    /**
     * A null or blank name is ignored and the previous value is kept.
     */
    public void setSharedFolder(String folderName){
        if (folderName != null && !folderName.trim().isEmpty()) {
            this.sharedFolder = folderName;
        } 
    }
    
    public String getSharedFolder(){
        return this.sharedFolder;
    }
    
    static class EncryptionKeys {

        private NavigableMap<Long, String> serverDataEncryptKeys;
        
        private NavigableMap<Long, String> pollerEncryptionKeys;
        
        private long sensorID;
        
        public EncryptionKeys(NavigableMap<Long, String> serverDataEncryptKeys,NavigableMap<Long, String> pollerEncryptionKeys,long sensorID ){
            this.serverDataEncryptKeys = serverDataEncryptKeys;
            this.pollerEncryptionKeys = pollerEncryptionKeys;
            this.sensorID = sensorID;
        }

        public String getServerEncryptionKey(long encryptionKeyID){
            Map.Entry<Long, String> entry = serverDataEncryptKeys.floorEntry(encryptionKeyID);
            return entry!=null?entry.getValue():null;
        }
        
        public String getPollerEncryptionKey(long encryptionKeyID){
            Map.Entry<Long, String> entry = pollerEncryptionKeys.floorEntry(encryptionKeyID);
            return entry!=null?entry.getValue():null;
        }
        
        public Long getLatestServerEncryptionID(){
            // floorEntry(Long.MAX_VALUE) returns the highest-ID entry, or null when the map is
            // empty.
            Map.Entry<Long, String> entry = serverDataEncryptKeys.floorEntry(Long.MAX_VALUE);
            return entry!=null?entry.getKey():null;
        }
        
        public Long getLatestPollerEncryptionID(){
            Map.Entry<Long, String> entry = pollerEncryptionKeys.floorEntry(Long.MAX_VALUE);
            return entry!=null?entry.getKey():null;
        }

        @Override
        public String toString() {
            // Masks both keys so logging an entry never prints key material.
            return "Poller Encryption Key : *** Server Encryption Key : *** "; // No i18n
        }
        
    }
}
