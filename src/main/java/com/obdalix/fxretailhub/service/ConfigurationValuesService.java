/*
 * Holds the hub's settings, read from ccilfx.hub.* and server.port properties, plus a few values
 * that LookupService fills in at startup: the two MRN file names, the BIS client map and a cleared
 * PFX password. The path getters build the queue folder tree from hubQueuedMessageLocation. It has
 * a HUB folder holding one folder per client API key and a PI folder, and each of those has
 * Outbox, Acked and Archived below it. LookupService.createDirectories creates exactly these
 * paths, so changing a getter changes where messages are queued.
 */
package com.obdalix.fxretailhub.service;

import com.obdalix.fxretailhub.shared.CBSClient;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationValuesService {
   @Value("${ccilfx.hub.PFXDirectory}")
   private String pfxLocation;
   /**
    * This holds an encoded, encrypted value. LookupService decodes and decrypts it before opening
    * the PFX files, then sets it to null.
    */
   @Value("${ccilfx.hub.PFXPassword}")
   private String pfxPassword;
   @Value("${ccilfx.hub.CERDirectory}")
   private String cerLocation;
   @Value("${ccilfx.hub.participant}")
   private String participant;
   @Value("${ccilfx.hub.host}")
   private String host;
   @Value("${ccilfx.hub.port}")
   private String port;
   @Value("${ccilfx.hub.pi.encryptionRequired}")
   private Boolean encryptionRequired;
   @Value("${ccilfx.hub.bis.encryptionRequired}")
   private Boolean hubToBisEncryptionRequired;
   @Value("${ccilfx.hub.protocol}")
   private String hubProtocol;
   @Value("${ccilfx.hub.queuedMessageLocation}")
   private String hubQueuedMessageLocation;
   @Value("${server.port}")
   private String serverPort;
   @Value("${ccilfx.hub.pi.host}")
   private String piHost;
   @Value("${ccilfx.hub.pi.port}")
   private String piPort;
   /**
    * Both file names stay empty until LookupService.initialise sets them to MRN_PIToBIS.txt and
    * Processed_BIS_MRN.txt.
    */
   private String mrnPiToBisFile = "";
   private String processedBisMrnFile = "";
   private Boolean initialised = false;
   /**
    * Keyed by client API key. It is null until LookupService.loadBisClients stores its map, so
    * reading it earlier gives null.
    */
   private Map<String, CBSClient> bisClients;

   public Boolean getInitialised() {
      return this.initialised;
   }

   public void setInitialised(Boolean initialised) {
      this.initialised = initialised;
   }

   /**
    * The PI queue sits inside the HUB folder: with hubQueuedMessageLocation /data this returns
    * /data/HUB/PI.
    */
   public String getPiQueueLocation() {
      return this.getHubQueueLocation() + "/PI";
   }

   public String getHubQueueLocation() {
      return this.hubQueuedMessageLocation + "/HUB";
   }

   /**
    * For client K1 and base /data this gives /data/HUB/K1/Outbox. The Acked and Archived getters
    * below follow the same pattern.
    */
   public String getHubOutboxPath(String client) {
      return this.getHubQueueLocation() + "/" + client + "/Outbox";
   }

   /**
    * Returns exactly what getHubOutboxPath returns for the same client.
    */
   public String getOutboxPath(String client) {
      return this.getHubOutboxPath(client);
   }

   public String getHubAckedPath(String client) {
      return this.getHubQueueLocation() + "/" + client + "/Acked";
   }

   public String getHubArchivedPath(String client) {
      return this.getHubQueueLocation() + "/" + client + "/Archived";
   }

   /**
    * Gives base/HUB/PI/Outbox. The Acked and Archived getters below put their own folder name
    * under the same PI queue path.
    */
   public String getPiOutboxPath() {
      return this.getPiQueueLocation() + "/Outbox";
   }

   public String getPiAckedPath() {
      return this.getPiQueueLocation() + "/Acked";
   }

   public String getPiArchivedPath() {
      return this.getPiQueueLocation() + "/Archived";
   }

   public String getHubQueuedMessageLocation() {
      return this.hubQueuedMessageLocation;
   }

   public void setHubQueuedMessageLocation(String hubQueuedMessageLocation) {
      this.hubQueuedMessageLocation = hubQueuedMessageLocation;
   }

   public String getMrnPiToBisFile() {
      return this.mrnPiToBisFile;
   }

   public void setMrnPiToBisFile(String mrnPiToBisFile) {
      this.mrnPiToBisFile = mrnPiToBisFile;
   }

   public String getProcessedBisMrnFile() {
      return this.processedBisMrnFile;
   }

   public void setProcessedBisMrnFile(String processedBisMrnFile) {
      this.processedBisMrnFile = processedBisMrnFile;
   }

   /**
    * Read from ccilfx.hub.pi.encryptionRequired. When it is true at startup, LookupService loads
    * the hub PFX and the PI CER certificates.
    */
   public Boolean getEncryptionRequired() {
      return this.encryptionRequired;
   }

   public void setEncryptionRequired(Boolean encryptionRequired) {
      this.encryptionRequired = encryptionRequired;
   }

   /**
    * When true, loadBisClients also loads one CER certificate for each distinct client API key.
    */
   public Boolean getHubToBisEncryptionRequired() {
      return this.hubToBisEncryptionRequired;
   }

   public void setHubToBisEncryptionRequired(Boolean hubToBisEncryptionRequired) {
      this.hubToBisEncryptionRequired = hubToBisEncryptionRequired;
   }

   public String getServerPort() {
      return this.serverPort;
   }

   public void setServerPort(String serverPort) {
      this.serverPort = serverPort;
   }

   public String getPiPort() {
      return this.piPort;
   }

   public void setPiPort(String piPort) {
      this.piPort = piPort;
   }

   public String getHubProtocol() {
      return this.hubProtocol;
   }

   public void setHubProtocol(String hubProtocol) {
      this.hubProtocol = hubProtocol;
   }

   public String getPiHost() {
      return this.piHost;
   }

   public void setPiHost(String piHost) {
      this.piHost = piHost;
   }

   public String getPfxLocation() {
      return this.pfxLocation;
   }

   public String getPfxPassword() {
      return this.pfxPassword;
   }

   public void setPfxPassword(String pfxPassword) {
      this.pfxPassword = pfxPassword;
   }

   public String getCerLocation() {
      return this.cerLocation;
   }

   public String getParticipant() {
      return this.participant;
   }

   public String getHost() {
      return this.host;
   }

   public String getPort() {
      return this.port;
   }

   public Map<String, CBSClient> getBisClients() {
      return this.bisClients;
   }

   public void setBisClients(Map<String, CBSClient> bisClients) {
      this.bisClients = bisClients;
   }
}
