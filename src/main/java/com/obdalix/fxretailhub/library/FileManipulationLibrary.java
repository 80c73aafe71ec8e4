package com.obdalix.fxretailhub.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileManipulationLibrary {
	
	
	private static final Logger log = LoggerFactory.getLogger(FileManipulationLibrary.class);
	
	/**
	 * Load the Properties File with the given absoluteFilePath
	 * @param path absoluteFilePath
	 * @return properties object
	 * @throws IOException If an I/O error occurs.
	 */
	public static Properties readPropertyFile(String path) throws IOException {
		Properties returnValue = new Properties();
		// A FileInputStream loads the bytes, which Properties reads as ISO-8859-1.
		try (FileInputStream file = new FileInputStream(path)) {
			returnValue.load(file);
		}
		return returnValue;
	}

	/**
	 * Creates the given directory, including missing parent directories, if it does not exist yet.
	 *
	 * @param directoryLocation location of the directory
	 */
	public static void checkAndCreateDirectory(String directoryLocation) {
		// Does nothing when the path already exists, even as a regular file.
		File directory = new File(directoryLocation);
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}


	/**
	 * The files in the folder whose names end with "." and the extension, oldest first; none when
	 * the folder is missing.
	 */
	public static File[] getFilesOfGivenExtensionInGivenPath(String path, String extension) {
		return getFilesOfGivenExtensionAndContainingNameInGivenPath(path, "", extension);
	}

	public static File[] getFilesOfGivenExtensionAndContainingNameInGivenPath(String path, String name, String extension) {
		File[] files = new File(path).listFiles((folder, fileName) -> fileName.contains(name) && fileName.endsWith("." + extension));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		return files;
	}

	public static void checkAndDeleteFile(String fileNameWithPath) throws IOException {
		Files.deleteIfExists(Paths.get(fileNameWithPath));
	}

	/**
	 * Replaces the whole content of the file, creating it if it is absent.
	 */
	public static void writeOverrideFile(String location, String content) throws IOException {
		Files.write(Paths.get(location), content.getBytes());
	}

	/**
	 * Replaces an existing target, so a message sent again can be moved under the same name.
	 */
	public static void moveFile(String source, String target) throws IOException {
		Files.move(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void moveAllFiles(String sourceFolder, String targetFolder) throws IOException {
		File[] files = new File(sourceFolder).listFiles(File::isFile);
		for (File file : files == null ? new File[0] : files) {
			moveFile(file.getPath(), targetFolder + "/" + file.getName());
		}
	}
	
	public static void writeFile(String location , String content) throws IOException {
		// Appends with the platform default charset, and creates the file if it is absent.
		try (FileWriter file = new FileWriter(location, true)) {
			file.write(content);
			file.flush();
		}
	}
	
	/**
	 * Returns an empty list when the file is missing or unreadable, or is not valid UTF-8. The
	 * error is not reported.
	 */
	public static List<String> readFile(String location) {
		Path path = Paths.get(location);
		List<String> fileContent = new ArrayList<String> (); 
		try {
			fileContent = Files.readAllLines(path);
		} catch (IOException e) {
			// Ignore
		}
		return fileContent;
	}
	
	/**
	 * The caller owns the writer. It is flushed, not closed.
	 */
	public static void writefile(FileWriter fileWriter , String content) throws IOException {
			
			fileWriter.write(content);
			fileWriter.flush();
		
	}
	
	/**
	 * Unlike readFile(String), this propagates the IOException.
	 */
	public static List<String> readFile(Path filePath) throws IOException {
		return Files.readAllLines(filePath);
	}
	
	/**
	 * Opens in append mode, and the caller must close the writer.
	 */
	public static FileWriter getFileWriterForFile(String fileWithPath) throws IOException {
		return new FileWriter(fileWithPath, true);
	}
	
	public static Path getFilePathForfile(String fileWithPath) throws IOException {
		return Paths.get(fileWithPath);
	}


	/**
	 *
	 * @param fileNameWithPath
	 *
	 * 	This method will delete the specified file.
	 */
	public static void deleteFile(String fileNameWithPath) {
		// A malformed path throws InvalidPathException from here, outside the try.
		Path filePath = Paths.get(fileNameWithPath);
		try {
			// A missing file or a non-empty directory is logged, not thrown.
			Files.delete(filePath);
		}catch (IOException ioException){
			log.error("! Error Caught In Deleting File As The File Is Not Present !" + ioException.getMessage());
		} catch (Exception e) {
			log.error("file delete error, {}", e.getMessage());
		}

	}
	
	/**
	 * With appendMode false, existing content is truncated.
	 */
	public static FileWriter getFileWriterForFile(String fileWithPath, boolean appendMode) throws IOException {
		return new FileWriter(fileWithPath, appendMode);
	}


	/**
	 * Read and append without WRITE_DATA, so holders can add to the file but not overwrite it.
	 */
	private static final List<AclEntryPermission> COMMON_PERMISSIONS = Arrays.asList(
			AclEntryPermission.READ_DATA,
			AclEntryPermission.APPEND_DATA,
			AclEntryPermission.READ_NAMED_ATTRS,
			AclEntryPermission.READ_ATTRIBUTES,
			AclEntryPermission.READ_ACL,
			AclEntryPermission.SYNCHRONIZE
	);

	private static final List<AclEntryPermission> OWNER_ADDITIONAL_PERMISSIONS = Arrays.asList(
			AclEntryPermission.WRITE_DATA,
			AclEntryPermission.WRITE_NAMED_ATTRS,
			AclEntryPermission.WRITE_ATTRIBUTES,
			AclEntryPermission.WRITE_ACL,
			AclEntryPermission.WRITE_OWNER
	);

	/**
	 * Merged only into the owner entry below. The groups get only COMMON_PERMISSIONS, so they
	 * cannot delete.
	 */
	private static final List<AclEntryPermission> OTHERS_ADDITIONAL_PERMISSIONS = Arrays.asList(
			AclEntryPermission.DELETE
	);

	/**
	 *<p>
	 * This method sets the permissions for a given file path. It checks if the file exists, and if not, creates it.
	 * It then sets the appropriate permissions for the file owner and for the SYSTEM, Users and Authenticated Users groups.
	 * </p>
	 * @param path The path of the file for which permissions need to be set.
	 * @throws IOException If an I/O error occurs.
	 */
	public static void setFilePermissions(Path path) throws IOException {
		// Check if the file exists and create it if not
		if (!Files.exists(path)) {
			Files.createFile(path);
		}

		// Get the file's ACL view
		AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);

		// getFileAttributeView returns null where the file system has no ACL support, as on
		// typical POSIX file systems.
		if (aclView == null) {
			throw new UnsupportedOperationException("ACL view not supported for this file");
		}

		// List to hold the ACL entries
		List<AclEntry> aclEntries = new ArrayList<>();

		// Set permissions for the owner
		UserPrincipal owner = aclView.getOwner();
		// The owner gets the union of all three lists: 6 + 5 + 1 = 12 distinct permissions.
		aclEntries.add(createAclEntry(AclEntryType.ALLOW, owner,
				mergePermissions(OTHERS_ADDITIONAL_PERMISSIONS, mergePermissions(COMMON_PERMISSIONS, OWNER_ADDITIONAL_PERMISSIONS))));

		// Set permissions for specified groups
		String[] groupNames = {"SYSTEM", "Users", "Authenticated Users"};

		// If any group name does not resolve on this host, lookup throws before setAcl and the ACL
		// stays unchanged. Otherwise setAcl replaces the whole ACL, dropping any entry not built
		// here.
		for (String groupName : groupNames) {
			UserPrincipal principal = getUserPrincipal(groupName);
			aclEntries.add(createAclEntry(AclEntryType.ALLOW, principal, COMMON_PERMISSIONS));
		}

		// Apply the ACL entries to the file
		aclView.setAcl(aclEntries);
	}

	/**
	 * This method merges two lists of AclEntryPermission.
	 *
	 * @param basePermissions The base list of permissions.
	 * @param additionalPermissions The list of additional permissions to be added to the base list.
	 * @return A list of merged AclEntryPermission.
	 */
	private static List<AclEntryPermission> mergePermissions(List<AclEntryPermission> basePermissions, List<AclEntryPermission> additionalPermissions) {
		// A HashSet drops duplicates, and the resulting order is unspecified.
		Set<AclEntryPermission> mergedPermissions = new HashSet<>(basePermissions);
		mergedPermissions.addAll(additionalPermissions);
		return new ArrayList<>(mergedPermissions);
	}

	/**
	 * This method creates an ACL entry with the specified type, principal, and list of permissions.
	 *
	 * @param type The type of ACL entry (ALLOW or DENY).
	 * @param principal The user or group for which the ACL entry is being created.
	 * @param permissions The list of permissions to be included in the ACL entry.
	 * @return The created AclEntry.
	 * @throws IOException If an I/O error occurs.
	 */
	private static AclEntry createAclEntry(AclEntryType type, UserPrincipal principal, List<AclEntryPermission> permissions) throws IOException {
		// toArray adapts the list to the varargs setter.
		return AclEntry.newBuilder()
				.setType(type)
				.setPrincipal(principal)
				.setPermissions(permissions.toArray(new AclEntryPermission[0]))
				.build();
	}

	/**
	 * This method retrieves a UserPrincipal object for a given username or group name.
	 *
	 * @param principalName The username or group name.
	 * @return The UserPrincipal object.
	 * @throws IOException If an I/O error occurs.
	 */
	private static UserPrincipal getUserPrincipal(String principalName) throws IOException {
		return FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(principalName);
	}
}
