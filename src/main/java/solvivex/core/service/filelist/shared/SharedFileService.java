/*
 * Publishes the files in the shared directories to Freenet and records them in the database. init
 * loads the stored shared files and directories into synchronized lists and sets a 15 minute job
 * period. Each SharedFileJob reloads the directory list, unshares entries whose file vanished,
 * emptied or left its directory's scope, then walks every directory with scanDirectory. New or
 * modified files go through createFreenetFile, which inserts the file in blocks of at most 32767
 * bytes, then an XML manifest of the block keys, and stores the keys, MD5 and manifest key.
 * Listeners hear of removed, re-hashed and changed entries, and the rehash flags are consumed and
 * cleared by the next full cycle.
 */
package solvivex.core.service.filelist.shared;

import solvivex.core.database.Database;
import solvivex.core.fcp2.FcpException;
import solvivex.core.formatter.Hex;
import solvivex.core.formatter.XML;
import solvivex.core.io.FilePartInputStream;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.AbstractService;
import solvivex.core.service.EngineStoppedException;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.SharedFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Maintains the files, which have been selected to be shared in Freenet.
 */
public class SharedFileService extends AbstractEngineService {

    private static Logger logger = Logger.getLogger(SharedFileService.class.
        getName());

    public static final String NAME = "Shared File Service";

    /**
     * Size for a block of file. First data blocks will be inserted. Keys of data blocks
     * will form the map. Then the map file will be inserted. Final key of the map will be
     * referenced by <code>SharedFile</code>.
     */
    private static final int blockSize = 32767;

    /**
     * Prefix of the identifiers used for FCP inserts; a running counter is appended.
     */
    private static final String identifier = "sharedfile-";

    /**
     * Shared by all inserts. Each createKey call appends the current value and post-increments it,
     * so a two-block file uses sharedfile-0 and sharedfile-1 for its blocks and sharedfile-2 for
     * its manifest.
     */
    private static long counter = 0;

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Created in init, so registering a listener only works after init; the fire methods call
     * listeners in registration order.
     */
    private List<SharedFileListener> sharedFileListeners;

    /**
     * A listener already present is ignored, so each listener gets one callback per event.
     */
    public void addSharedFileListener(SharedFileListener sharedFileListener) {
        if (!sharedFileListeners.contains(sharedFileListener)) {
            sharedFileListeners.add(sharedFileListener);
        }
    }

    public void removeSharedFileListener(SharedFileListener sharedFileListener) {
        sharedFileListeners.remove(sharedFileListener);
    }

    protected void fireSharedFileUnsharedFiles(List<SharedFile> unsharedFiles) {
        for (SharedFileListener sharedFileListener : sharedFileListeners) {
            sharedFileListener.sharedFileUnsharedFile(unsharedFiles);
        }
    }

    protected void fireSharedFileHashingComplete(SharedFile sharedFile) {
        for (SharedFileListener sharedFileListener : sharedFileListeners) {
            sharedFileListener.sharedFileHashingComplete(sharedFile);
        }
    }

    protected void fireSharedFileListChanged() {
        for (SharedFileListener sharedFileListener : sharedFileListeners) {
            sharedFileListener.sharedFileListChanged();
        }
    }

    /**
     * All shared files and their associated informations
     */
    protected List<SharedFile> sharedFiles;

    /**
     * All shared directories and their associated informations
     */
    protected List<SharedDirectory> sharedDirectories;

    /**
     * If TRUE, the manifests of the shared files will be inserted again
     */
    protected boolean rehashManifest = false;

    /**
     * If TRUE, all shared files will be unshared and inserted again
     */
    protected boolean rehashAll = false;

    /**
     * TRUE while a scan cycle is running
     */
    protected boolean pending = false;

    /**
     * TRUE if modified.
     */
    protected boolean changed;

    /**
     * Initialize <code>SharedFileService</code>. Here, the frequency at which
     * the job will be run is set, and the stored shared files and
     * directories are loaded.
     */
    @Override
    public void init() {
        super.init();
        // Wrapped by Collections.synchronizedList so that single add, remove, indexOf and get
        // calls are atomic.
        sharedFileListeners = new ArrayList<SharedFileListener>();

        sharedFiles = Collections.synchronizedList(new ArrayList<SharedFile>());
        sharedDirectories = Collections.
            synchronizedList(new ArrayList<SharedDirectory>());

        // every 15 minute check the files' config and availability
        setWaitPeriod(900000);
        try {
            // The join keeps only SharedFile rows that have a matching FreenetFile row. The
            // timestamp becomes milliseconds via getTime, the unit File.lastModified is compared
            // against in scanDirectory.
            ResultSet rs = Database.executeQuery("SELECT FreenetFile.ID_FreenetFile, " +
                "FreenetFile.BlockSize, FreenetFile.Md5, SharedFile.Name, " +
                "SharedFile.Directory, FreenetFile.Length, SharedFile.Comment, " +
                "SharedFile.Rating, FreenetFile.Key, SharedFile.Requests, " +
                "SharedFile.Uploads, SharedFile.TimeStamp " +
                "FROM FreenetFile, SharedFile " +
                "WHERE FreenetFile.ID_FreenetFile = SharedFile.ID_FreenetFile");
            while (rs.next()) {
                sharedFiles.add(new SharedFile(rs.getInt("ID_FreenetFile"), rs.
                    getString("Name"), rs.getString("Directory"), rs.
                    getLong("Length"), rs.getString("Comment"), rs.
                    getInt("Rating"), rs.getString("Key"), rs.
                    getInt("Requests"), rs.getInt("Uploads"), rs.
                    getTimestamp("TimeStamp").getTime(), rs.
                    getInt("BlockSize"), rs.getString("Md5")));
            }
            rs = Database.executeQuery("SELECT Directory, Recursive " +
                "FROM SharedDirectories");
            while (rs.next()) {
                sharedDirectories.add(new SharedDirectory(rs.
                    getString("Directory"), rs.getBoolean("Recursive")));
            }
        } catch (SQLException e) {
            // On a database error the lists keep the rows read before the failure, and
            // initialisation still completes.
            logger.log(Level.WARNING, I18n.getString(
                "SharedFileService.12"), e);
        }
    }

    /**
     * Takes necessary actions to start
     */
    @Override
    public void start() {
        super.start();
    }

    /**
     * Takes necessary actions to stop
     */
    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Takes necessary actions to be destroyed: clearing up references, freeing
     * memory space, etc.
     */
    @Override
    public void destroy() {
        // Drops every registered listener; the file and directory lists are left as they are.
        sharedFileListeners.clear();
        super.destroy();
    }

    /**
     * Returns the list of shared files. Because this list isn't copied, the caller mustn't
     * modify it.
     * 
     * @return the list of shared files
     */
    public List<SharedFile> getSharedFiles() {
        return sharedFiles;
    }

    /**
     * Returns the list of shared directories. Because this list isn't copied,
     * the caller mustn't modify it.
     * 
     * @return the list of shared directories.
     */
    public List<SharedDirectory> getSharedDirectories() {
        return sharedDirectories;
    }

    /**
     * Updates the shared directories list
     * 
     * @param updateList list of shared directories to be updated
     */
    public void setSharedDirectories(List<SharedDirectory> updateList) {
        // Makes the stored directories match updateList: directories missing from it are deleted,
        // directories whose recursive flag differs are flipped, and new ones are inserted. Each
        // change is written to the database before the in-memory list.
        try {
            PreparedStatement ps1 = Database.prepareStatement("DELETE FROM " +
                "SharedDirectories WHERE Directory = ?");
            PreparedStatement ps2 = Database.prepareStatement("UPDATE " +
                "SharedDirectories SET Recursive = ? WHERE Directory = ?");
            PreparedStatement ps3 = Database.prepareStatement("INSERT INTO " +
                "SharedDirectories (Directory, Recursive) VALUES (?, ?)");
            // Iterates a copy because entries are removed from sharedDirectories inside the loop,
            // which would otherwise throw ConcurrentModificationException.
            List<SharedDirectory> copy = new ArrayList<SharedDirectory>();
            copy.addAll(sharedDirectories);
            for (SharedDirectory sd : copy) {
                if (!updateList.contains(sd)) {
                    ps1.setString(1, sd.getDirectory());
                    ps1.executeUpdate();
                    sharedDirectories.remove(sd);
                } else if (updateList.get(updateList.indexOf(sd)).
                    isRecursive() != sd.isRecursive()) {

                    // The flags are known to differ, so negating the stored flag gives the
                    // caller's value: stored false with requested true writes true.
                    ps2.setBoolean(1, !sd.isRecursive());
                    ps2.setString(2, sd.getDirectory());
                    ps2.executeUpdate();
                    sharedDirectories.get(sharedDirectories.indexOf(sd)).
                        setRecursive(!sd.isRecursive());
                }
            }
            // Removes from the caller's own list every directory stored before the call, leaving
            // only the new ones to insert.
            updateList.removeAll(copy);
            for (SharedDirectory sd : updateList) {
                ps3.setString(1, sd.getDirectory());
                ps3.setBoolean(2, sd.isRecursive());
                ps3.executeUpdate();
                sharedDirectories.add(sd);
            }
        } catch (SQLException e) {
            // A failure stops the sync midway; steps already executed stay in both the table and
            // the list.
            logger.log(Level.WARNING, "SQL error in SharedDirectories Table", e);
        }
    }

    /**
     * Updates comment and rating of the given shared files
     *
     * @param updates list of shared files to be updated
     * @return the shared files which have been updated
     */
    public List<SharedFile> sharedFileUpdate(List<SharedFile> updates) {
        PreparedStatement ps1 = null;
        try {
            // One prepared statement is reused for every entry, each update matched by
            // ID_FreenetFile.
            ps1 =
            Database.prepareStatement("UPDATE " + "SharedFile SET " +
                "Comment = ?, " +
                "Rating = ? " +
                "WHERE " +
                "ID_FreenetFile = ?");
        } catch (SQLException e) {
            logger.log(Level.WARNING, "SQL error", e);
        }
        List<SharedFile> updated = new ArrayList<SharedFile>();
        for (SharedFile sf : updates) {
            try {
                ps1.setString(1, sf.comment);
                ps1.setInt(2, sf.rating);
                ps1.setInt(3, sf.ID_FreenetFile);
                ps1.executeUpdate();
                updated.add(sf);
                // Replaces the cached entry with the caller's object when an equal one is cached;
                // entries not in the cache are still written and reported as updated.
                int index = sharedFiles.indexOf(sf);
                if (index > -1) {
                    sharedFiles.set(index, sf);
                }
            } catch (SQLException e) {
                // A failed update is logged and the entry is left out of the returned list; the
                // loop goes on.
                logger.log(Level.WARNING, I18n.getString("SolviVex.14"), e);
            }
        }
        return updated;
    }
    
    /**
     * Increments the upload counter of a shared file and stores it.
     * 
     * @param sharedUpload the shared file which has been uploaded
     * @return the updated shared file, or the given one if it isn't shared
     */
    public SharedFile updateUpload(SharedFile sharedUpload) {
        // Works on the cached instance, so the count builds on the stored value: cached uploads 4
        // becomes 5 and 5 is written. The in-memory increment stays even if the write fails.
        int index = sharedFiles.indexOf(sharedUpload);
        if (index > -1) {
            sharedUpload = sharedFiles.get(index);
            ++sharedUpload.uploads;
            try {
                PreparedStatement ps = Database.prepareStatement("UPDATE " +
                    "SharedFile SET " +
                    "Uploads = ? " +
                    "WHERE ID_FreenetFile = ?");
                ps.setInt(1, sharedUpload.uploads);
                ps.setInt(2, sharedUpload.ID_FreenetFile);
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.WARNING, I18n.getString(
                    "SolviVex.14"), e);
            }
        }
        return sharedUpload;
    }
    
    /**
     * Like updateUpload but for the Requests column: increments the cached entry, writes it by
     * ID_FreenetFile and returns it, or returns the argument unchanged if it isn't shared.
     */
    public SharedFile updateRequest(SharedFile sharedUpload) {
        int index = sharedFiles.indexOf(sharedUpload);
        if (index > -1) {
            sharedUpload = sharedFiles.get(index);
            ++sharedUpload.requests;
            try {
                PreparedStatement ps = Database.prepareStatement("UPDATE " +
                    "SharedFile SET " +
                    "Requests = ? " +
                    "WHERE ID_FreenetFile = ?");
                ps.setInt(1, sharedUpload.requests);
                ps.setInt(2, sharedUpload.ID_FreenetFile);
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.WARNING, I18n.getString(
                    "SolviVex.14"), e);
            }
        }
        return sharedUpload;
    }

    /**
     * Force the manifests of the shared files to be reinserted in the next
     * cycle, unless a cycle is running.
     */
    public void rehashManifest() {
        // Ignored while a cycle runs because the job clears both flags at its end; a flag set
        // mid-cycle would be cleared without having covered every file.
        if (!pending) {
            rehashManifest = true;
        }
    }

    /**
     * Force all the shared files to be rehashed in the next cycle, unless a
     * cycle is running.
     */
    public void rehashAll() {
        if (!pending) {
            rehashAll = true;
        }
    }

    /**
     * Scans a shared directory for any modifications (addition, deletion,
     * etc) in shared files. Running this method might take a few minutes,
     * especially if the shared files are inserted in the FCP server, or
     * if they are very big (comparing to the bandwidth speed).
     * 
     * @param sharedDirectory informations related to the shared directory
     * @param directory the root directory at which scanning starts
     * @param recursive if TRUE, the search will be recursive
     */
    protected void scanDirectory(SharedDirectory sharedDirectory,
        File directory, boolean recursive) {

        // gets the files, and the folders too if recursive
        File[] files = directory.listFiles(new FileFilter() {

            // With recursive false only regular files pass; with true, directories pass too and
            // are descended into below.
            public boolean accept(File pathname) {
                if (!recursive && !pathname.isFile()) {
                    return false;
                }
                return true;
            }
        });

        // listFiles returns null when the path isn't a readable directory; this directory is then
        // logged and skipped.
        if (files == null) {
            logger.log(Level.INFO, I18n.getString("SharedFileService.0") +
                sharedDirectory.getDirectory() + I18n.getString(
                "SharedFileService.1"));
            return;
        }
        // for each file execute the following steps in order
        for (File file : files) {
            // stopping can be set during createFreenetFile when the engine stops; checking it per
            // file ends this loop and every recursive call early.
            if (stopping) {
                break;
            }
            if (file.isDirectory()) {
                // Recursion keeps the same sharedDirectory, so names stay relative to the shared
                // root, not to the subdirectory.
                scanDirectory(sharedDirectory, file, recursive);
                continue;
            }
            // gets the name without a leading File.separator character
            String fileName = file.getAbsolutePath();
            // Relies on the absolute path starting with the stored directory string: root
            // /data/share and file /data/share/sub/a.txt give /sub/a.txt, then sub/a.txt once the
            // separator is stripped.
            fileName =
            fileName.substring(sharedDirectory.getDirectory().length());
            if (fileName.startsWith(File.separator)) {
                fileName = fileName.substring(1);
            }
            long fileTimestamp = file.lastModified();

            try {
                // if is already a shared file
                if (sharedFiles.contains(new SharedFile(fileName,
                    sharedDirectory.getDirectory()))) {

                    // The probe from relative name and directory finds the cached entry only if
                    // SharedFile equality matches on those two fields.
                    int index = sharedFiles.indexOf(new SharedFile(
                        fileName, sharedDirectory.getDirectory()));
                    SharedFile sharedFile = sharedFiles.get(index);

                    // check if the modified date is different
                    if (file.length() != 0) {
                        // Any difference, earlier or later, counts as a change. Zero-length files
                        // skip both re-insert and manifest rehash here and are unshared by the
                        // next cycle's cleanup.
                        if (fileTimestamp != sharedFile.timeStamp) {
                            logger.log(Level.INFO, I18n.getString(
                                "SharedFileService.2") +
                                file.getAbsolutePath() + I18n.getString(
                                "SharedFileService.3"));

                            // create and insert new manifest
                            long before = System.currentTimeMillis();
                            // Re-inserts every block and a new manifest, which can take minutes;
                            // -1 means the insert failed.
                            int ID_FreenetFile = createFreenetFile(file,
                                fileName);
                            long after = System.currentTimeMillis();

                            // if keys have been inserted through the fcp- server,
                            // then update the information in database
                            if (ID_FreenetFile != -1) {
                                // Repoints the SharedFile row to the new ID and stores the new
                                // timestamp, so the next scan compares against it.
                                PreparedStatement ps =
                                Database.prepareStatement("UPDATE SharedFile SET " +
                                    "TimeStamp = ?, ID_FreenetFile = ? " +
                                    "WHERE ID_FreenetFile = ?");
                                ps.setTimestamp(1, new Timestamp(fileTimestamp));
                                ps.setInt(2, ID_FreenetFile);
                                ps.setInt(3, sharedFile.ID_FreenetFile);
                                ps.executeUpdate();
                                logger.log(Level.INFO,
                                    I18n.getString("SharedFileService.4") +
                                    file.getAbsolutePath() + I18n.
                                    getString("SharedFileService.5") +
                                    (after - before) + I18n.getString(
                                    "SharedFileService.6"));
                                changed = true;
                                // Listeners first see the entry removed with its old key, then the
                                // same object re-added with the new ID, length, key, MD5 and block
                                // size.
                                sharedFiles.remove(sharedFile);
                                List<SharedFile> unsharedFiles = new ArrayList<SharedFile>();
                                unsharedFiles.add(sharedFile);
                                fireSharedFileUnsharedFiles(unsharedFiles);

                                sharedFile.ID_FreenetFile = ID_FreenetFile;
                                sharedFile.timeStamp = fileTimestamp;
                                sharedFile.length = file.length();
                                ResultSet rst =
                                        Database.executeQuery(
                                            "SELECT Key, Md5, BlockSize FROM FreenetFile WHERE ID_FreenetFile = " +
                                            ID_FreenetFile);
                                if (rst.next()) {
                                    sharedFile.key = rst.getString("Key");
                                    sharedFile.md5 = rst.getString("Md5");
                                    sharedFile.blockSize = rst.getInt("BlockSize");
                                }
                                sharedFiles.add(sharedFile);
                                fireSharedFileHashingComplete(sharedFile);
                                // Skips the manifest rehash below, since a fresh manifest was just
                                // inserted.
                                continue;
                            }
                        }
                        // Also reached when the re-insert failed; the stored timestamp is then
                        // unchanged, so the next cycle tries again. Rebuilds only the manifest
                        // from the stored block keys, without reading the file.
                        if (rehashManifest) {
                            List<String> keys = new ArrayList<String>();
                            int ID_FreenetFile = sharedFile.ID_FreenetFile;
                            try {
                                // Number holds the block position written by createFreenetFile, so
                                // ordering by it rebuilds the manifest in block order.
                                PreparedStatement ps = Database.
                                    prepareStatement("SELECT Key FROM Keys WHERE ID_FreenetFile = ? ORDER BY Number");
                                ps.setInt(1, ID_FreenetFile);
                                ResultSet rst = ps.executeQuery();
                                while (rst.next()) {
                                    keys.add(rst.getString("Key"));
                                }
                                Document manifest =
                                engine.createManifest(keys.toArray(new String[0]));
                                byte[] fileMetadata =
                                XML.transformToByteArray(manifest);
                                String fileKey =
                                engine.createKey(identifier +
                                    counter++, new ByteArrayInputStream(fileMetadata), fileMetadata.length,
                                    Long.parseLong(Configuration.getProperty("service.sharedfile.manifest.timeout",
                                    "300000")));
                                // If the new manifest key already belongs to a FreenetFile row,
                                // Keys and SharedFile rows move to that row's ID; otherwise the
                                // current row just takes the new key.
                                ps =
                                Database.prepareStatement("SELECT ID_FreenetFile FROM FreenetFile WHERE Key = ?");
                                ps.setString(1, fileKey);
                                ResultSet rs = ps.executeQuery();
                                if (rs.next()) {
                                    ps =
                                    Database.prepareStatement("UPDATE Keys SET ID_FreenetFile = ? WHERE ID_FreenetFile = ?");
                                    ps.setInt(1, rs.getInt("ID_FreenetFile"));
                                    ps.setInt(2, ID_FreenetFile);
                                    ps.executeUpdate();
                                    ps = Database.prepareStatement(
                                        "UPDATE SharedFile SET ID_FreenetFile = ? WHERE ID_FreenetFile = ?");
                                    ps.setInt(1, rs.getInt("ID_FreenetFile"));
                                    ps.setInt(2, ID_FreenetFile);
                                    ps.executeUpdate();
                                    sharedFile.ID_FreenetFile = rs.getInt(
                                        "ID_FreenetFile");
                                } else {
                                    ps = Database.prepareStatement(
                                        "UPDATE FreenetFile SET Key = ? WHERE ID_FreenetFile = ?");
                                    ps.setString(1, fileKey);
                                    ps.setInt(2, ID_FreenetFile);
                                    ps.executeUpdate();
                                }
                                // Same remove-then-re-add sequence as a re-insert, so listeners
                                // replace the entry that carried the old key.
                                changed = true;
                                sharedFiles.remove(sharedFile);
                                List<SharedFile> unsharedFiles = new ArrayList<SharedFile>();
                                unsharedFiles.add(sharedFile);
                                fireSharedFileUnsharedFiles(unsharedFiles);
                                sharedFile.key = fileKey;
                                sharedFiles.add(sharedFile);
                                fireSharedFileHashingComplete(sharedFile);
                            } catch (SQLException e) {
                                logger.log(Level.WARNING, I18n.getString(
                                    "SharedFileService.12"), e);
                            } catch (IOException ioe) {
                                logger.log(Level.INFO, I18n.getString(
                                    "SharedFileService.17") +
                                    file.getAbsolutePath(), ioe);
                            } catch (FcpException fcpe) {
                                logger.log(Level.INFO, I18n.getString(
                                    "SharedFileService.18") +
                                    file.getAbsolutePath(), fcpe);
                            } catch (EngineStoppedException ese) {
                                // Ends the loops in scanDirectory and SharedFileJob after this
                                // file.
                                stopping = true;
                            }
                        }
                    }
                } // the file is not in the list of shared files
                else {
                    // if the shared file is empty, skip it
                    if (file.length() == 0) {
                        // Empty files are never inserted; such a file is picked up once it has
                        // content.
                        continue;
                    }
                    logger.log(Level.INFO, I18n.getString(
                        "SharedFileService.7") + file.getAbsolutePath() +
                        I18n.getString("SharedFileService.8"));
                    // create and insert new manifest
                    long before = System.currentTimeMillis();
                    // On failure no SharedFile row is written, so the file counts as new again
                    // next cycle.
                    int ID_FreenetFile = createFreenetFile(file,
                        fileName);
                    long after = System.currentTimeMillis();

                    logger.log(Level.INFO, I18n.getString("SharedFileService.9") +
                        file.getAbsolutePath() + I18n.getString(
                        "SharedFileService.10") +
                        (after - before) + I18n.getString(
                        "SharedFileService.11"));
                    // if keys have been inserted through the FCP- server, then
                    // update the information in database
                    if (ID_FreenetFile != -1) {
                        // Comment and Rating are not set here; the cached entry below starts with
                        // an empty comment, rating 0 and zero requests and uploads.
                        PreparedStatement ps =
                        Database.prepareStatement("INSERT INTO SharedFile (ID_FreenetFile, Directory, Name, TimeStamp) VALUES (?, ?, ?, ?)");
                        ps.setInt(1, ID_FreenetFile);
                        ps.setString(2, sharedDirectory.getDirectory());
                        ps.setString(3, fileName);
                        ps.setTimestamp(4, new Timestamp(file.lastModified()));
                        ps.executeUpdate();
                        changed = true;

                        ResultSet rst =
                                Database.executeQuery(
                                    "SELECT Key, Md5, BlockSize FROM FreenetFile WHERE ID_FreenetFile = " +
                                    ID_FreenetFile);
                        // The entry is cached only when the FreenetFile row is found; the
                        // SharedFile row is stored either way and is loaded by the next init.
                        if (rst.next()) {
                            SharedFile sharedFile =
                                    new SharedFile(ID_FreenetFile, fileName,
                                                   sharedDirectory.
                                                   getDirectory(), file.length(),
                                                   "", 0, rst.getString("Key"),
                                                   0, 0,
                                                   file.lastModified(),
                                                   rst.getInt("BlockSize"),
                                                   rst.getString("Md5"));
                            sharedFiles.add(sharedFile);
                            fireSharedFileHashingComplete(sharedFile);
                        }
                    }
                }
            } catch (SQLException e) {
                // A database error skips the rest of this file only; the loop continues with the
                // next one.
                logger.log(Level.WARNING, I18n.getString(
                    "SharedFileService.12"), e);
            }
        }
    }

    /**
     * Inserts the blocks of a file and its manifest, and stores the keys in
     * the database.
     *
     * @param file the file to be inserted
     * @param filename the name of the file relative to its shared directory
     * @return the ID of the FreenetFile, or -1 on failure
     * @throws java.sql.SQLException
     */
    private int createFreenetFile(File file, String filename) throws SQLException {
        try {
            // Ceiling division: 70000 bytes give 69999 / 32767 + 1 = 3 blocks at offsets 0, 32767
            // and 65534 with lengths 32767, 32767 and 4466. A zero-length file gives one empty
            // block, as (0 - 1) / 32767 truncates to 0.
            int blockCount =
                (int) (((file.length() - 1) / blockSize) + 1);
            String[] keys = new String[blockCount];
            MessageDigest md = MessageDigest.getInstance("MD5");
            // True after one failure of the current block and reset on each success, so every
            // block gets its own single retry.
            boolean blockRetried = false;
            for (int blockIndex = 0; blockIndex < blockCount; ++blockIndex) {
                // The cast makes the multiplication long, so offsets past the int range stay
                // correct for large files.
                long blockOffset = (long) blockIndex * blockSize;
                long inputStreamLength =
                    Math.min(blockSize, file.length() - blockOffset);
                // All blocks share one MessageDigest, set back to its state before the block when
                // the block is retried. The final MD5 therefore covers every byte once, in block
                // order.
                MessageDigest blockStart = (MessageDigest) md.clone();
                // Every byte the engine reads also passes through md, so the MD5 is computed
                // during the upload without a second pass over the file.
                DigestInputStream in = new DigestInputStream(new FilePartInputStream(file.getAbsolutePath(), blockOffset, inputStreamLength), md);
                try {
                    keys[blockIndex] =
                            engine.createKey(identifier + counter++, in, inputStreamLength,
                                             Long.parseLong(Configuration.getProperty("service.sharedfile.block.timeout",
                            "300000")));
                    logger.log(Level.INFO, I18n.getString(
                        "SharedFileService.13") +
                        file.getAbsolutePath() + "  " + (blockIndex + 1) +
                        I18n.getString("SharedFileService.14") +
                        blockCount);
                    blockRetried = false;
                } catch (FcpException fcpe) {
                    // retry the same block once; a second failure skips the file until the next scan
                    if (blockRetried) {
                        // A second failure of the same block propagates to the catch at the end,
                        // which logs it and returns -1.
                        throw fcpe;
                    }
                    blockRetried = true;
                    // Restoring the digest and decrementing the index makes the loop's increment
                    // repeat the same block from its start with a fresh stream.
                    md = blockStart;
                    --blockIndex;
                } finally {
                    // Runs on success, failure and retry alike; each attempt opens its own stream.
                    in.close();
                }
            }

            // Taken after all blocks, so it covers the whole file; stored in hex as
            // FreenetFile.Md5.
            byte[] md5 = md.digest();
            // The manifest lists the block keys in order, and its own inserted key becomes the
            // file's key.
            Document manifest = engine.createManifest(keys);
            byte[] fileMetadata = XML.transformToByteArray(manifest);
            String fileKey =
                engine.createKey(identifier + counter++,
                                 new ByteArrayInputStream(fileMetadata),
                                 fileMetadata.length,
                                 Long.parseLong(Configuration.getProperty("service.sharedfile.manifest.timeout",
                "300000")));
            // A FreenetFile row already holding this manifest key is reused: its Keys rows are
            // deleted and rewritten below, instead of adding a second row.
            PreparedStatement ps = Database.prepareStatement("SELECT ID_FreenetFile FROM FreenetFile WHERE Key = ?");
            ps.setString(1, fileKey);
            ResultSet rs = ps.executeQuery();
            int ID_FreenetFile;
            if (rs.next()) {
                ps = Database.prepareStatement("DELETE FROM Keys WHERE ID_FreenetFile = ?");
                ps.setInt(1, rs.getInt("ID_FreenetFile"));
                ps.executeUpdate();
                ID_FreenetFile = rs.getInt("ID_FreenetFile");
            } else {
                ps = Database.prepareStatement("INSERT INTO FreenetFile (Name, BlockSize, Length, Md5, Key) VALUES (?, ?, ?, ?, ?)");
                ps.setString(1, filename);
                ps.setInt(2, blockSize);
                ps.setLong(3, file.length());
                ps.setString(4, Hex.toHex(md5));
                ps.setString(5, fileKey);
                ps.executeUpdate();
                // Reads the identity generated by the insert from the column @p0; -1 marks that no
                // row came back.
                ResultSet rst = Database.executeQuery("CALL IDENTITY()");
                if (rst.next()) {
                    ID_FreenetFile = rst.getInt("@p0");
                } else {
                    ID_FreenetFile = -1;
                }
            }
            if (ID_FreenetFile != -1) {
                // Block keys are written with Number 0 to n-1, the order read back when rehashing
                // a manifest.
                ps = Database.prepareStatement("INSERT INTO Keys (ID_FreenetFile, Number, Key) VALUES (?, ?, ?)");
                ps.setInt(1, ID_FreenetFile);
                for (int i = 0; i < keys.length; ++i) {
                    ps.setInt(2, i);
                    ps.setString(3, keys[i]);
                    ps.executeUpdate();
                }
                return ID_FreenetFile;
            } else {
                return ID_FreenetFile;
            }
        } catch (NoSuchAlgorithmException | CloneNotSupportedException ex) {
            // All these failures occur before any database write, so -1 leaves the tables
            // untouched; SQLException is not caught and reaches the caller.
            logger.log(Level.INFO, I18n.getString("SharedFileService.15") + file.getAbsolutePath() + I18n.getString("SharedFileService.16"));
        } catch (IOException ioe) {
            logger.log(Level.INFO, I18n.getString(
                "SharedFileService.17") + file.getAbsolutePath(), ioe);
        } catch (FcpException fcpe) {
            logger.log(Level.INFO, I18n.getString(
                "SharedFileService.18") + file.getAbsolutePath(), fcpe);
        } catch (EngineStoppedException ese) {
            // Marks the service as stopping so the scan loops end after this file.
            stopping = true;
        }
        return -1;
    }

    @Override
    protected Job getNextJob() {
        // A new job object per cycle; it keeps no state of its own between runs.
        return new SharedFileJob();
    }

    private class SharedFileJob implements Job {
        public JobResult execute() {
            // pending stays true until execute ends, so rehash requests made meanwhile are
            // ignored.
            pending = true;
            changed = false;
            logger.log(Level.INFO, I18n.getString(
                "SharedFileService.19"));
            // Replaces the directory list with a fresh copy of the table, so changes stored since
            // the last cycle are picked up.
            sharedDirectories = Collections.synchronizedList(new ArrayList<SharedDirectory>());
            try {
                ResultSet rs = Database.executeQuery("SELECT Directory, " +
                    "Recursive FROM SharedDirectories");
                while (rs.next()) {
                    sharedDirectories.add(new SharedDirectory(rs.
                        getString("Directory"), rs.getBoolean("Recursive")));
                }
                List<SharedFile> unsharedFiles = new ArrayList<SharedFile>();
                PreparedStatement ps1 = Database.prepareStatement("DELETE FROM " +
                    "SharedFile WHERE ID_FreenetFile = ?");
                PreparedStatement ps2 = Database.prepareStatement("DELETE FROM " +
                    "Keys WHERE ID_FreenetFile = ?");
                for (SharedFile sharedFile : sharedFiles) {
                    File file = new File(sharedFile.directory, sharedFile.name);
                    // The probe uses recursive false; it finds the entry only if SharedDirectory
                    // equality ignores the flag.
                    int index = sharedDirectories.indexOf(new SharedDirectory(
                        sharedFile.directory, false));
                    SharedDirectory sharedDirectory = null;
                    if (index > -1) {
                        sharedDirectory = sharedDirectories.get(index);
                    }
                    // Unshared when the file is gone or empty, its directory is no longer shared,
                    // it lies in a subdirectory of a now non-recursive directory (its name
                    // contains a separator), or rehashAll is set; with rehashAll every file is
                    // dropped here and re-inserted as new by the scan.
                    if (!file.exists() || file.length() == 0 ||
                        sharedDirectory == null || (
                        !sharedDirectory.isRecursive() &&
                        sharedFile.name.contains(File.separator)) || rehashAll) {
                        ps1.setInt(1, sharedFile.ID_FreenetFile);
                        ps1.executeUpdate();
                        // The block keys go with the SharedFile row; the FreenetFile row stays.
                        ps2.setInt(1, sharedFile.ID_FreenetFile);
                        ps2.executeUpdate();
                        unsharedFiles.add(sharedFile);
                    }
                }
                if (unsharedFiles.size() > 0) {
                    changed = true;
                    // Removed after the loop, because removing inside the for-each would break the
                    // iteration.
                    sharedFiles.removeAll(unsharedFiles);
                    fireSharedFileUnsharedFiles(unsharedFiles);
                }
            } catch (SQLException e) {
                // On a database error the cleanup stops, but the scan below still runs.
                logger.log(Level.WARNING, I18n.getString(
                    "SharedFileService.12"), e);
            }

            for (SharedDirectory sharedDirectory : sharedDirectories) {
                if (stopping) {
                    break;
                }

                // opens the directory with respect to root directory
                File directory = new File(sharedDirectory.getDirectory());

                logger.log(Level.INFO, I18n.getString(
                    "SharedFileService.20") +
                    sharedDirectory.getDirectory() +
                    I18n.getString("SharedFileService.21"));

                // scan all the files, and the folders if recursive, in this directory
                scanDirectory(sharedDirectory, directory,
                              sharedDirectory.isRecursive());

                logger.log(Level.INFO, I18n.getString(
                    "SharedFileService.22") +
                    sharedDirectory.getDirectory() +
                    I18n.getString("SharedFileService.23"));
            }
            if (changed) {
                // One list-changed event per cycle, after all per-file events.
                fireSharedFileListChanged();
            }
            // Cleared only after all directories were scanned, so each flag covers one full cycle;
            // a stop mid-cycle clears them as well.
            rehashAll = false;
            rehashManifest = false;
            logger.log(Level.INFO, I18n.getString(
                "SharedFileService.24"));
            pending = false;
            return null;
        }
    }
}
