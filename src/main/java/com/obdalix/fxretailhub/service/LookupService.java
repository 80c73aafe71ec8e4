/*
 * Sets up the hub's shared state at startup and builds the per-client queue folders. initialise
 * runs its steps in a fixed order: it resets the static maps in PISharedValues and ClientArray,
 * parses the CBS connectivity property into CBSClient entries and loads the processed-MRN file.
 * Then, unless the protocol is NONE, it loads certificates and creates folders. Certificate
 * loading keeps, for each folder, the currently valid certificate with the earliest issue date.
 * Invalid connectivity details end the process through System.exit rather than an exception.
 */
package com.obdalix.fxretailhub.service;

import com.obdalix.api.services.dto.CertificateDTO;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.fxretailhub.enumeration.BISClientValue;
import com.obdalix.fxretailhub.enumeration.MRNFileValue;
import com.obdalix.fxretailhub.enumeration.MessageType;
import com.obdalix.fxretailhub.enumeration.PIProtocols;
import com.obdalix.fxretailhub.library.DateLibrary;
import com.obdalix.fxretailhub.library.FileManipulationLibrary;
import com.obdalix.fxretailhub.shared.CBSClient;
import com.obdalix.fxretailhub.shared.ClientArray;
import com.obdalix.fxretailhub.shared.PIBondingChild;
import com.obdalix.pi.shared.PIBondingMethods;
import com.obdalix.pi.shared.PISharedValues;
import com.obdalix.service.DigitalSignatureService;
import com.obdalix.service.EncodingService;
import com.obdalix.service.EncryptionService;
import com.obdalix.service.dto.CertificateValidityDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Builds the static shared state in PISharedValues, SharedValues and ClientArray that the
 * rest of the hub reads.
 */
@Service
public class LookupService {
   @Inject
   private ConfigurationValuesService configurationValuesService;
   private Logger logger = LoggerFactory.getLogger(LookupService.class);
   /**
    * Used only to get the processed-MRN file name read in loadProcessedMrns.
    */
   private PIBondingMethods bondingMethods = new PIBondingMethods();
   /**
    * Semicolon-separated client entries, each a #-separated list of fields whose positions come
    * from BISClientValue.
    */
   @Value("${ccilfx.hub.bis.CBSConnectivityDetails}")
   private String cbsConnectivityDetails;

   public String getCbsConnectivityDetails() {
      return this.cbsConnectivityDetails;
   }

   public void initialise() {
      try {
         this.logger.info("Initialise lookup started");
         // bondingChild is a static field, so this sets it for the whole process.
         PIBondingMethods.bondingChild = new PIBondingChild(this.configurationValuesService);
         PISharedValues.membershipId = this.configurationValuesService.getParticipant();
         PISharedValues.businessDate = DateLibrary.getCurrentLocalDate();
         PISharedValues.p_Source = "HUB";
         PISharedValues.p_Destination = "PI";
         // currentMRN and certificates are replaced with empty maps before loadBisClients runs,
         // because that method puts client certificates into PISharedValues.certificates.
         PISharedValues.currentMRN = new HashMap<>();
         PISharedValues.certificates = new HashMap<>();
         ClientArray.setClientDetail(new HashMap<String, String>());
         // This must run before createDirectories, which walks the client map it stores. On bad
         // details it exits the process instead of returning.
         this.loadBisClients();
         this.configurationValuesService.setMrnPiToBisFile("MRN_PIToBIS.txt");
         this.configurationValuesService.setProcessedBisMrnFile("Processed_BIS_MRN.txt");
         // The map read from disk replaces any earlier one, and the PI-side list starts empty on
         // every initialise.
         SharedValues.processedMessageReferenceNumbersAndAPIKey = this.loadProcessedMrns();
         PISharedValues.processedMessageReferenceNumbers = new ArrayList<>();
         // With protocol NONE, no certificates are loaded and no queue folders are created.
         if (!this.configurationValuesService.getHubProtocol().equals(PIProtocols.NONE.toString())) {
            // The hub's own PFX is stored under p_Source (HUB) and the PI CER under p_Destination
            // (PI). Either may be null if no file in its folder qualifies.
            if (this.configurationValuesService.getEncryptionRequired()) {
               PISharedValues.certificates.put(PISharedValues.p_Source, this.loadPfxCertificate(this.configurationValuesService.getPfxLocation(), this.configurationValuesService.getPfxPassword()));
               PISharedValues.certificates.put(PISharedValues.p_Destination, this.loadCerCertificate(this.configurationValuesService.getCerLocation()));
            }

            this.createDirectories();
         }

         // The password is only needed for the PFX loading above, so it is cleared from the
         // configuration once that is done.
         this.configurationValuesService.setPfxPassword(null);
         this.logger.info("Initialise lookup complete");
      } catch (Exception e) {
         // The error is logged and then rethrown, so the startup caller still sees the failure.
         this.logger.error("Error in initialise lookup - " + e.getMessage());
         throw e;
      }
   }

   private void createDirectories() {
      FileManipulationLibrary.checkAndCreateDirectory(this.configurationValuesService.getHubQueueLocation());
      FileManipulationLibrary.checkAndCreateDirectory(this.configurationValuesService.getPiQueueLocation());
      FileManipulationLibrary.checkAndCreateDirectory(this.configurationValuesService.getPiOutboxPath());
      FileManipulationLibrary.checkAndCreateDirectory(this.configurationValuesService.getPiAckedPath());
      FileManipulationLibrary.checkAndCreateDirectory(this.configurationValuesService.getPiArchivedPath());

      // Builds one set of folders per client entry, named by its API key. The map is keyed by API
      // key, so entries that share a key share a folder.
      for (Map.Entry<String, CBSClient> bisClient : this.configurationValuesService.getBisClients().entrySet()) {
         this.createClientDirectories(bisClient.getValue().getApiKey());
      }

   }

   /**
    * Creates the client's folder first, then Outbox, Acked and Archived under it, matching the
    * ConfigurationValuesService path getters.
    */
   private void createClientDirectories(String client) {
      FileManipulationLibrary.checkAndCreateDirectory(this.configurationValuesService.getHubQueueLocation() + "/" + client);
      FileManipulationLibrary.checkAndCreateDirectory(this.configurationValuesService.getHubOutboxPath(client));
      FileManipulationLibrary.checkAndCreateDirectory(this.configurationValuesService.getHubAckedPath(client));
      FileManipulationLibrary.checkAndCreateDirectory(this.configurationValuesService.getHubArchivedPath(client));
   }

   private List<String> readMrnLines() throws IOException {
      return Files.exists(Paths.get(new File(this.configurationValuesService.getProcessedBisMrnFile()).getCanonicalPath())) ? Files.readAllLines(Paths.get(new File(this.configurationValuesService.getProcessedBisMrnFile()).getCanonicalPath())) : new ArrayList<>();
   }

   @SneakyThrows
   private HashMap<String, String> loadProcessedMrns() {
      HashMap<String, String> processedBISMRNAndAPIKeys = new HashMap<>();
      // The file name comes from PIBondingMethods, and a missing file gives an empty map.
      if (Files.exists(Paths.get(new File(this.bondingMethods.getProcessedMRNFileName()).getCanonicalPath()))) {
         for (String line : Files.readAllLines(Paths.get(new File(this.bondingMethods.getProcessedMRNFileName()).getCanonicalPath()))) {
            // A line such as a_b splits into two parts, which are assigned to MRN and API key by
            // MRNFileValue positions. Lines with fewer than two parts are skipped, and a repeated
            // MRN keeps the API key from its last line.
            String[] divideAPIKeyFromString = line.split("_");
            if (divideAPIKeyFromString.length >= 2) {
               processedBISMRNAndAPIKeys.put(divideAPIKeyFromString[MRNFileValue.MRN.getNumVal()], divideAPIKeyFromString[MRNFileValue.APIKey.getNumVal()]);
            }
         }
      }

      return processedBISMRNAndAPIKeys;
   }

   // Picks the currently valid certificate with the earliest issue date.
   private CertificateDTO loadPfxCertificate(String filepath, String pass) {
      File[] certificates = FileManipulationLibrary.getFilesOfGivenExtensionInGivenPath(filepath, "pfx");
      DigitalSignatureService digitalSignatureService = new DigitalSignatureService();
      LocalDate todaysDate = DateLibrary.getCurrentLocalDate();
      // Starting from the current moment means only certificates issued before now can win, and
      // each later match must have an earlier issue date than the current best. Example: valid
      // files issued 30 and 90 days ago give the one issued 90 days ago.
      Date minimumValidDate = new Date();
      CertificateDTO loadedCertificate = null;
      // The configured password is decoded to bytes and then decrypted, and that one plain
      // password is used to open every PFX in the folder.
      String password = EncryptionService.decryptToString(new EncodingService().decodeStringToByteArray(pass));

      for (File key : certificates) {
         try {
            byte[] dataToCheck = Files.readAllBytes(Paths.get(key.getCanonicalPath()));
            CertificateValidityDTO certificateValidity = digitalSignatureService.getCertificateValidity(dataToCheck, password);
            if (DateLibrary.isGivenDateBetweenFromAndToDates(todaysDate, certificateValidity.getIssueDate(), certificateValidity.getExpiryDate()) && minimumValidDate.after(certificateValidity.getIssueDate())) {
               minimumValidDate = certificateValidity.getIssueDate();
               loadedCertificate = new CertificateDTO();
               loadedCertificate.setPrivateKey(digitalSignatureService.getPrivateKey(dataToCheck, password));
               loadedCertificate.setPublicKey(digitalSignatureService.getPublicKey(dataToCheck, password));
               loadedCertificate.setIssueDate(certificateValidity.getIssueDate());
               loadedCertificate.setExpiryDate(certificateValidity.getExpiryDate());
            }
         } catch (Exception e) {
            this.logger.error("PFX information fetch error - " + key.getPath() + " - Exception - " + e.getMessage());
         }
      }

      return loadedCertificate;
   }

   /**
    * Uses the same selection as loadPfxCertificate but for .cer files, passing a null password to
    * every DigitalSignatureService call.
    */
   private CertificateDTO loadCerCertificate(String filepath) {
      File[] certificates = FileManipulationLibrary.getFilesOfGivenExtensionInGivenPath(filepath, "cer");
      DigitalSignatureService digitalSignatureService = new DigitalSignatureService();
      LocalDate todaysDate = DateLibrary.getCurrentLocalDate();
      Date minimumValidDate = new Date();
      CertificateDTO loadedCertificate = null;

      for (File key : certificates) {
         try {
            byte[] dataToCheck = Files.readAllBytes(Paths.get(key.getCanonicalPath()));
            CertificateValidityDTO certificateValidity = digitalSignatureService.getCertificateValidity(dataToCheck, null);
            if (DateLibrary.isGivenDateBetweenFromAndToDates(todaysDate, certificateValidity.getIssueDate(), certificateValidity.getExpiryDate()) && minimumValidDate.after(certificateValidity.getIssueDate())) {
               minimumValidDate = certificateValidity.getIssueDate();
               loadedCertificate = new CertificateDTO();
               loadedCertificate.setPrivateKey(digitalSignatureService.getPrivateKey(dataToCheck, null));
               loadedCertificate.setPublicKey(digitalSignatureService.getPublicKey(dataToCheck, null));
               loadedCertificate.setIssueDate(certificateValidity.getIssueDate());
               loadedCertificate.setExpiryDate(certificateValidity.getExpiryDate());
            }
         } catch (Exception e) {
            this.logger.error("CER information fetch error - " + key.getPath() + " - Exception - " + e.getMessage());
         }
      }

      return loadedCertificate;
   }

   public void loadBisClients() {
      Map<String, CBSClient> bisClients = new HashMap<>();
      String[] clients = this.cbsConnectivityDetails.split(";");
      // Exactly five entries are required, and any other count ends the process. Example:
      // a;b;c;d;e passes, but a;b;c;d does not.
      if (clients.length == 5) {
         for (String client : clients) {
            String[] clientValues = client.split("#");
            String currentClientApiKey = clientValues[BISClientValue.apiKey.getNumVal()];
            String messageType = clientValues[BISClientValue.messageType.getNumVal()];
            String cerDirectory = clientValues[BISClientValue.cerDirectory.getNumVal()];
            // The entry needs at least three fields, and its type must equal, case-sensitively,
            // one of Trades, SwapQuotes, Markup, Limits or CustomerApproval. Anything else ends
            // the process.
            if (clientValues.length >= 3 && (messageType.equals(MessageType.Trades.name()) || messageType.equals(MessageType.SwapQuotes.name()) || messageType.equals(MessageType.Markup.name()) || messageType.equals(MessageType.Limits.name()) || messageType.equals(MessageType.CustomerApproval.name()))) {
               // The API key of the Trades entry is kept in PISharedValues.tradeApiKey. If several
               // entries are Trades, the last one wins.
               if (messageType.equals(MessageType.Trades.name())) {
                  PISharedValues.tradeApiKey = clientValues[BISClientValue.apiKey.getNumVal()];
               }

               // Several entries may share an API key. Only the first one for a key builds the
               // config and loads its certificate; its IP, port and folder are kept. Later entries
               // only call assignMessageType again, so the config is allowed every message type
               // given for that key.
               if (!bisClients.containsKey(currentClientApiKey)) {
                  CBSClient bisClientConfig = new CBSClient(clientValues[BISClientValue.ipaddress.getNumVal()], clientValues[BISClientValue.apiKey.getNumVal()], clientValues[BISClientValue.port.getNumVal()], clientValues[BISClientValue.messageType.getNumVal()], clientValues[BISClientValue.cerDirectory.getNumVal()]);
                  assignMessageType(messageType, bisClientConfig);
                  bisClients.put(currentClientApiKey, bisClientConfig);
                  // The certificate is looked up in this entry's own CER folder and stored under
                  // its API key.
                  if (this.configurationValuesService.getHubToBisEncryptionRequired()) {
                     PISharedValues.certificates.put(currentClientApiKey, this.loadCerCertificate(cerDirectory));
                  }
               } else {
                  assignMessageType(messageType, bisClients.get(currentClientApiKey));
               }

               this.logger.info("stored CBS Client Values : " + messageType);
            } else {
               this.exitWithError("Invalid CBS Message Type Connectivity Details");
            }
         }

         // The map is stored only after all five entries pass, since any failure exits before
         // reaching this point.
         this.configurationValuesService.setBisClients(bisClients);
      } else {
         this.exitWithError("Invalid CBS Connectivity Details");
      }

   }

   /**
    * The name was already checked against MessageType in loadBisClients, so get() finds a match
    * here.
    */
   private static void assignMessageType(String messageType, CBSClient bisClientConfig) {
      bisClientConfig.addMessageTypes(Arrays.stream(MessageType.values()).filter(e -> e.name().equals(messageType)).findAny().get());
   }

   /**
    * System.exit does not return normally, so callers never resume after this call.
    */
   private void exitWithError(String errorMessage) {
      this.logger.error(errorMessage);
      this.logger.error("Closing application");
      System.exit(-1);
   }
}
