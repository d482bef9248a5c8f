/*
 * Inserts shared files into the network one part at a time, where a part is either a single block
 * of the file or the manifest listing the block keys. init loads pending uploads and their
 * per-block statuses from the database into a synchronized list. getNextJob picks among the newest
 * eligible uploads, marks the chosen manifest or block as requesting and returns an UploadJob. The
 * job's execute streams that part through engine.putKey, compares the returned key with the stored
 * one, then writes the result to the Uploads or UploadsBlockStatus table, the shared UploadFile
 * and the listeners. An upload is deleted from both database and list once every block is
 * available.
 */
package solvivex.core.service.upload;

import solvivex.core.database.Database;
import solvivex.core.fcp2.FcpKeyCollisionException;
import solvivex.core.formatter.XML;
import solvivex.core.io.FilePartInputStream;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.AbstractService;
import solvivex.core.service.EngineStoppedException;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.UploadFile;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Upload job : upload file block by block to insert the entire file in the
 * freenet network.
 * 
 */
public class UploadService extends AbstractEngineService {

    private static Logger logger =
        Logger.getLogger(UploadService.class.getName());

    /**
     * The name of this service.
     */
    public static final String NAME = "Upload Service";

    /**
     * Prefix of the request identifier passed to engine.putKey; the counter value is appended,
     * giving identifiers such as "upload-0", "upload-1".
     */
    private static String identifier = "upload-";

    /**
     * Static and atomic, so jobs running concurrently in any instance never draw the same
     * identifier suffix.
     */
    private static final AtomicLong counter = new AtomicLong();

    /**
     * One insertion of either the manifest or a single block. It holds the same UploadFile object
     * as the service list, so status changes made here are what getNextJob sees on its next pass.
     */
    private class UploadJob implements Job {

        private final UploadFile upload;

        /**
         * the block number : -1 as block number if the block is the manifest.
         */
        private final int blockNumber;

        /**
         * Builds a manifest job by using the -1 marker as block number.
         */
        public UploadJob(UploadFile upload) {
            this(upload, -1);
        }

        public UploadJob(UploadFile upload, int blockNumber) {
            this.upload = upload;
            this.blockNumber = blockNumber;
        }

        /**
         * A block number contained in a UploadFile object is -1 if the block is
         * the manifest.
         */
        public boolean isManifest() {
            if (blockNumber == -1) {
                return true;
            } else {
                return false;
            }
        }

        public int getBlockNumber() {
            return blockNumber;
        }

        /**
         * 
         * @see solvivex.core.service.AbstractService.Job#execute()
         */
        public JobResult execute() {

            // Params
            long length = 0L;

            // FcpKeyCollisionException counts as success, EngineStoppedException sets the stopping
            // flag, and any other exception returns the part to notAvailable so getNextJob can
            // schedule it again.
            try {
                if (isManifest()) {
                    // Create the manifest (xml structure)
                    List<String> keys = new ArrayList<String>();
                    try {
                        // Keys are read in block Number order, so the manifest lists the block
                        // keys in file order.
                        PreparedStatement ps =
                            Database
                                .prepareStatement("SELECT Key FROM Keys WHERE ID_FreenetFile = ? ORDER BY Number");
                        ps.setInt(1, upload.ID_FreenetFile);
                        ResultSet rs = ps.executeQuery();
                        while (rs.next()) {
                            keys.add(rs.getString("Key"));
                        }

                        Document manifest =
                            engine.createManifest(keys
                                .toArray(new String[] {}));

                        // We have the manifest : insert in freenet
                        byte[] manifestBytes =
                            XML.transformToByteArray(manifest);

                        logger.log(Level.INFO, I18n
                            .getString("UploadService.4")
                            + upload.name);
                        // The property value is parsed with Long.parseLong, so a non-numeric
                        // setting throws and lands in the generic catch, which marks the manifest
                        // notAvailable.
                        String keyURI =
                            engine.putKey(
                                UploadService.identifier + counter.getAndIncrement(),
                                "CHK@",
                                new ByteArrayInputStream(manifestBytes),
                                manifestBytes.length,
                                false,
                                Long
                                    .parseLong(Configuration
                                        .getProperty(
                                            "service.upload.manifest.timeout",
                                            "86400000")));
                        logger.log(Level.INFO, I18n
                            .getString("UploadService.5")
                            + upload.name);
                        // The inserted CHK must equal the key already stored on the upload; on a
                        // mismatch the manifest goes back to notAvailable and is scheduled again,
                        // and listeners get an error.
                        if (upload.key.equals(keyURI)) {
                            ps =
                                Database
                                    .prepareStatement("UPDATE Uploads SET StatusManifest = ? WHERE ID_FreenetFile = ?");
                            ps.setInt(2, upload.ID_FreenetFile);
                            ps.setInt(1, BlockStatus.available.ordinal());
                            ps.executeUpdate();
                            upload.statusManifest = BlockStatus.available;
                        } else {
                            // The current keyURI is not the one given by
                            // messages
                            logger.log(Level.SEVERE, I18n
                                .getString("UploadService.25")
                                + upload.name);
                            upload.statusManifest = BlockStatus.notAvailable;
                            fireUploadManifestError();
                        }

                    } catch (SQLException e) {
                        logger.log(Level.WARNING, I18n
                            .getString("UploadService.6"), e);
                    }
                } else {

                    // Uploading block
                    try {

                        // Shortens the last block. Example: size 10000 and blockSize 4096 give
                        // block 2 a length of min(4096, 10000 - 8192) = 1808. The long cast keeps
                        // the offset product from overflowing int on large files.
                        length =
                            Math
                                .min(upload.blockSize, upload.size
                                    - ((long) upload.blockSize * blockNumber));

                        logger.log(Level.INFO, I18n
                            .getString("UploadService.1")
                            + blockNumber
                            + I18n.getString("UploadService.7")
                            + upload.name);

                        // Exposes only the slice of the file at directory + separator + name that
                        // starts at offset blockSize * blockNumber and runs for length bytes.
                        FilePartInputStream fpin =
                            new FilePartInputStream(upload.directory
                                + System.getProperty("file.separator")
                                + upload.name, (long) upload.blockSize * blockNumber,
                                length);

                        // We insert the current block
                        String keyURI;
                        try {
                            keyURI =
                                engine
                                    .putKey(
                                        UploadService.identifier + counter.getAndIncrement(),
                                        "CHK@",
                                        fpin,
                                        length,
                                        false,
                                        Long
                                            .parseLong(Configuration
                                                .getProperty(
                                                    "service.upload.block.timeout",
                                                    "3600000")));
                        } finally {
                            // Closing in finally releases the file even when putKey throws.
                            fpin.close();
                        }
                        logger.log(Level.INFO, I18n
                            .getString("UploadService.0")
                            + blockNumber
                            + I18n.getString("UploadService.8")
                            + upload.name);

                        // Check if the current keyURI is in table Keys
                        PreparedStatement ps =
                            Database
                                .prepareStatement("SELECT Key FROM Keys WHERE ID_FreenetFile = ? AND Number = ?");
                        ps.setInt(1, upload.ID_FreenetFile);
                        ps.setInt(2, blockNumber);
                        ResultSet rs = ps.executeQuery();

                        // Without a Keys row for this block, neither the status nor the listeners
                        // are updated, so the block keeps its requesting status.
                        if (rs.next()) {

                            if (rs.getString("Key").equals(keyURI)) {

                                // The current key used is in the database :
                                // updating BlockStatus
                                ps =
                                    Database
                                        .prepareStatement("UPDATE UploadsBlockStatus SET Status = ? WHERE Number = ? AND ID_FreenetFile = ?");
                                ps.setInt(2, blockNumber);
                                ps.setInt(3, upload.ID_FreenetFile);
                                ps.setInt(1, BlockStatus.available.ordinal());
                                ps.executeUpdate();
                                // The array is updated after the database, so the scheduler sees
                                // the same state that would be reloaded by init.
                                upload.blocksStatus[blockNumber] =
                                    BlockStatus.available;
                                fireUploadBlockUpdate(upload, blockNumber,
                                    BlockStatus.available, (int) length);
                            } else {

                                // The current keyURI is not the one given by
                                // messages
                                logger.log(Level.SEVERE, I18n
                                    .getString("UploadService.25")
                                    + upload.name);
                                upload.blocksStatus[blockNumber] =
                                    BlockStatus.notAvailable;
                                fireUploadBlockError();
                            }
                        }

                        // If the uploaded job is completed, we can remove it
                        boolean complete = true;
                        // Any block still requesting or notAvailable keeps the upload alive. An
                        // empty status array counts as complete.
                        for (BlockStatus blockStatus : upload.blocksStatus) {
                            if (blockStatus != BlockStatus.available) {
                                complete = false;
                                break;
                            }
                        }
                        if (complete) {
                            logger.log(Level.INFO, I18n
                                .getString("UploadService.9")
                                + upload.name);
                            // fireUploadRemove deletes the database rows and the list entry before
                            // it notifies listeners.
                            fireUploadRemove(upload);
                        }

                    } catch (SQLException e) {
                        logger.log(Level.WARNING, I18n
                            .getString("UploadService.10"), e);
                    }
                }

            } catch (FcpKeyCollisionException fcpe) {
                // The block/manifest have been already uploaded
                if (blockNumber == -1) {

                    // The manifest is available

                    try {

                        // A collision means this key is already present in the network, so the
                        // part is recorded as available without comparing keys.
                        logger.log(Level.INFO, I18n
                            .getString("UploadService.11")
                            + upload.name);
                        PreparedStatement ps =
                            Database
                                .prepareStatement("UPDATE Uploads SET StatusManifest = ? WHERE ID_FreenetFile = ?");
                        ps.setInt(1, BlockStatus.available.ordinal());
                        ps.setInt(2, upload.ID_FreenetFile);
                        ps.executeUpdate();
                        upload.statusManifest = BlockStatus.available;
                    } catch (SQLException e) {
                        logger.log(Level.WARNING, I18n
                            .getString("UploadService.12"), e);
                    }

                } else {

                    // The block is available

                    try {

                        logger.log(Level.INFO, I18n
                            .getString("UploadService.2")
                            + blockNumber
                            + I18n.getString("UploadService.13")
                            + upload.name);
                        PreparedStatement ps =
                            Database
                                .prepareStatement("UPDATE UploadsBlockStatus SET Status = ? WHERE Number = ? AND ID_FreenetFile = ?");
                        ps.setInt(1, BlockStatus.available.ordinal());
                        ps.setInt(2, blockNumber);
                        ps.setInt(3, upload.ID_FreenetFile);
                        ps.executeUpdate();
                        upload.blocksStatus[blockNumber] =
                            BlockStatus.available;
                    } catch (SQLException e) {
                        logger.log(Level.WARNING, I18n
                            .getString("UploadService.14"), e);
                    }
                    // Listeners are told even when the database update failed. For blocks, length
                    // was computed before putKey threw, so the reported size is the real block
                    // length.
                    fireUploadBlockUpdate(upload, blockNumber,
                        BlockStatus.available, (int) length);

                }

            } catch (EngineStoppedException ese) {
                // The failed part is returned to notAvailable so it can be retried after a
                // restart. Only block failures reach listeners.
                if (blockNumber == -1) {
                    logger.log(Level.SEVERE,
                        I18n.getString("UploadService.15") + upload.name);
                    upload.statusManifest = BlockStatus.notAvailable;
                } else {
                    logger.log(Level.SEVERE, I18n
                        .getString("UploadService.17")
                        + blockNumber
                        + I18n.getString("UploadService.18")
                        + upload.name);
                    upload.blocksStatus[blockNumber] = BlockStatus.notAvailable;
                    fireUploadBlockUpdate(upload, blockNumber,
                        BlockStatus.notAvailable, 0);
                }
                // Sets the inherited stopping flag so the service stops after the engine has
                // stopped.
                stopping = true;
            } catch (Exception ex) {
                // Any other failure makes the part eligible again. Manifest failures are logged at
                // INFO and block failures at WARNING.
                if (blockNumber == -1) {
                    logger.log(Level.INFO, I18n
                        .getString("UploadService.20")
                        + upload.name, ex);
                    upload.statusManifest = BlockStatus.notAvailable;
                } else {
                    logger.log(Level.WARNING, I18n
                        .getString("UploadService.22")
                        + blockNumber
                        + I18n.getString("UploadService.23")
                        + upload.name, ex);
                    upload.blocksStatus[blockNumber] = BlockStatus.notAvailable;
                    fireUploadBlockUpdate(upload, blockNumber,
                        BlockStatus.notAvailable, 0);
                }
            }

            // Every path returns null; results are reported through status fields and listeners.
            return null;
        }

    }

    /**
     * Seeded in init; chooses both the upload within the recent window and the block within that
     * upload.
     */
    private Random random;

    /**
     * Created in init, so add and remove calls before init would fail on null. The fire methods
     * iterate it directly.
     */
    private List<UploadListener> uploadListeners;

    /**
     * Synchronized list shared with callers through getUploads; jobs and removeUpload change it
     * while other threads read it.
     */
    private List<UploadFile> uploads;

    /**
     * 
     * @see solvivex.core.service.AbstractService#getName()
     */
    public String getName() {
        return NAME;
    }

    public void addUploadListener(UploadListener uploadListener) {
        uploadListeners.add(uploadListener);
    }

    public void removeUploadListener(UploadListener uploadListener) {
        uploadListeners.remove(uploadListener);
    }

    /**
     * blockSize carries the inserted byte count on success and 0 for requesting or failed updates.
     */
    private void fireUploadBlockUpdate(UploadFile upload, int blockNumber,
        BlockStatus blockStatus, int blockSize) {

        for (UploadListener uploadListener : uploadListeners) {
            uploadListener.uploadBlockUpdate(upload, blockNumber, blockStatus,
                blockSize);
        }

    }

    /**
     * Removal happens first, so listeners receive an upload that is already gone from getUploads
     * and the tables.
     */
    private void fireUploadRemove(UploadFile upload) {
        removeUpload(upload);
        for (UploadListener uploadListener : uploadListeners) {
            uploadListener.uploadRemove(upload);
        }

    }

    private void fireUploadManifestError() {

        for (UploadListener uploadListener : uploadListeners) {
            uploadListener.uploadManifestError();
        }

    }

    private void fireUploadBlockError() {

        for (UploadListener uploadListener : uploadListeners) {
            uploadListener.uploadBlockError();
        }

    }

    /**
     * 
     * @see solvivex.core.service.AbstractService#init()
     */
    public void init() {
        // The parent init runs first, and the fields are then built before any job can be
        // scheduled.
        super.init();
        random = new Random(System.currentTimeMillis());
        uploadListeners = new ArrayList<UploadListener>(1);
        setWaitPeriod(1000L);
        uploads = Collections.synchronizedList(new ArrayList<UploadFile>());
        try {
            // The inner join means an upload is loaded only when its FreenetFile, Uploads and
            // SharedFile rows all exist.
            ResultSet rs =
                Database
                    .executeQuery("SELECT FreenetFile.ID_FreenetFile, SharedFile.Name, FreenetFile.Length, FreenetFile.Md5, FreenetFile.BlockSize, FreenetFile.Key, Uploads.StatusFile, Uploads.StatusManifest, Uploads.TimeStamp, SharedFile.Directory FROM FreenetFile, Uploads, SharedFile WHERE FreenetFile.ID_FreenetFile = Uploads.ID_FreenetFile AND FreenetFile.ID_FreenetFile = SharedFile.ID_FreenetFile");

            PreparedStatement blockStatusStatement =
                Database
                    .prepareStatement("SELECT Status FROM UploadsBlockStatus WHERE ID_FreenetFile = ? ORDER BY Number");

            while (rs.next()) {
                ArrayList<BlockStatus> blocksStatus =
                    new ArrayList<BlockStatus>();
                // One prepared statement is reused per upload. Rows are ordered by Number, so list
                // position follows block number order.
                blockStatusStatement.setInt(1, rs.getInt("ID_FreenetFile"));
                ResultSet blockRs = blockStatusStatement.executeQuery();
                while (blockRs.next()) {
                    // Statuses are stored as enum ordinals and decoded with values()[n].
                    // Reordering BlockStatus or FileStatus would corrupt loaded state, and an
                    // out-of-range value throws.
                    blocksStatus.add(BlockStatus
                        .values()[blockRs.getInt("Status")]);
                }
                // TimeStamp becomes epoch milliseconds in the date field that getNextJob uses for
                // its hour window.
                uploads.add(new UploadFile(rs.getInt("ID_FreenetFile"), rs
                    .getString("Name"), rs.getLong("Length"), FileStatus
                    .values()[rs.getInt("StatusFile")], BlockStatus
                    .values()[rs.getInt("StatusManifest")], blocksStatus
                    .toArray(new BlockStatus[] {}), rs.getString("Md5"), rs
                    .getInt("BlockSize"), rs.getString("Key"), rs.getTimestamp(
                    "TimeStamp").getTime(), rs.getString("Directory")));
            }

        } catch (SQLException e) {
            // If a query fails midway, uploads already added stay in the list.
            logger.log(Level.WARNING, I18n.getString("SolviVex.16"), e);
        }

    }

    /**
     * 
     * @see solvivex.core.service.AbstractService#destroy()
     */
    public void destroy() {
        uploadListeners.clear();
        super.destroy();
    }

    public List<UploadFile> getUploads() {
        return uploads;
    }

    /**
     * Both tables are cleared before the list entry. A database failure is only logged, and the
     * upload still leaves the list. Returns whether the list held it.
     */
    public boolean removeUpload(UploadFile upload) {
        try {
            PreparedStatement ps =
                Database
                    .prepareStatement("DELETE FROM Uploads WHERE ID_FreenetFile = ?");
            ps.setInt(1, upload.ID_FreenetFile);
            ps.executeUpdate();
            ps =
                Database
                    .prepareStatement("DELETE FROM UploadsBlockStatus WHERE ID_FreenetFile = ?");
            ps.setInt(1, upload.ID_FreenetFile);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.WARNING, I18n.getString("SolviVex.23"), e);
        }
        return uploads.remove(upload);
    }

    /**
     * Find the upload jobs available.
     * 
     * If UploadFile.statusManifest == BlockStatus.notAvailable, or it is available and
     * there is one UploadFile.blocksStatus[] with BlockStatus.notAvailable: blocks wait
     * until the manifest is inserted, so an upload never completes without it.
     * 
     * @return The available uploads
     */
    public synchronized List<UploadFile> findAvailableUploads() {

        // Iterates a copy so concurrent removals by jobs cannot break the loop. An upload whose
        // manifest is requesting is skipped entirely, which holds back its blocks until the
        // manifest insert finishes.
        List<UploadFile> availableUploads = new ArrayList<UploadFile>();
        for (UploadFile upload : new ArrayList<UploadFile>(uploads)) {
            if (upload.statusManifest == BlockStatus.notAvailable) {
                availableUploads.add(upload);
            } else if (upload.statusManifest == BlockStatus.available) {
                // We look for a block not available
                int blockCount = upload.blocksStatus.length;
                boolean missBlocks = false;
                // Stops at the first notAvailable block; requesting blocks do not make an upload
                // eligible.
                for (int blockIndex = 0; !missBlocks && blockIndex < blockCount; blockIndex++) {
                    if (upload.blocksStatus[blockIndex] == BlockStatus.notAvailable) {
                        missBlocks = true;
                        break;
                    }
                }
                if (missBlocks) {
                    availableUploads.add(upload);
                }
            }
        }

        return availableUploads;
    }

    /**
     * Get the available blocks for an upload.
     * 
     * @param upload
     *            The UploadFile to which we looked for the available blocks.
     * @return the list of the available blocks for the specified UploadFile
     */
    private List<Integer> findAvailableBlocks(UploadFile upload) {
        // Only notAvailable blocks are returned, so a block already handed to a job is never
        // picked twice.
        List<Integer> availableBlocks = new ArrayList<Integer>();
        int blockCount = upload.blocksStatus.length;
        for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
            if (upload.blocksStatus[blockIndex] == BlockStatus.notAvailable) {
                availableBlocks.add(blockIndex);
            }
        }
        return availableBlocks;
    }

    /**
     * Proposed upload first the more recently downloads and progressively go
     * back.
     * 
     * @see solvivex.core.service.AbstractService#getNextJob()
     */
    protected synchronized Job getNextJob() {

        /*
         * 1. Find available uploads
         */
        List<UploadFile> availableUploads = findAvailableUploads();

        if (availableUploads.size() > 0) {

            /* 
             * 2. Sort the downloads for taking the more recent (need Date)
             */
            Collections.sort(availableUploads);
            // The window loop below stops at the first upload older than the cutoff. It only
            // gathers the right set when this order puts later dates first.
            Collections.reverse(availableUploads);

            /* 
             * 3. Take the more recent upload.
             * A random block from the upload is requesting/inserting 
             * over and over.
             * If the manifest is not available, requesting the manifest.
             */
            UploadFile upload = availableUploads.get(0);

            /*
             * Limit to files uploading during the same hour.
             * 
             * 3.1.
             */
            List<UploadFile> currentUploads = new ArrayList<UploadFile>();
            currentUploads.add(upload);
            // The cutoff is the start of the newest upload's hour minus one hour. Example: an
            // upload dated 14:37 gives 13:00, and uploads dated 13:00 or later join the window.
            Calendar testDate = Calendar.getInstance();
            testDate.setTimeInMillis(upload.date);
            testDate.set(Calendar.MINUTE, 0);
            testDate.set(Calendar.SECOND, 0);
            testDate.set(Calendar.MILLISECOND, 0);
            testDate.add(Calendar.HOUR_OF_DAY, -1);
            long testTime = testDate.getTimeInMillis();
            int index = 1;
            // The newest upload is always in the window, so currentUploads is never empty and
            // nextInt below gets a positive bound.
            while (index < availableUploads.size()
                && availableUploads.get(index).date >= testTime) {
                currentUploads.add(availableUploads.get(index));
                index++;
            }

            // 3.2. Select one randomly among the available uploads of 
            // the same date (by hour)
            index = random.nextInt(currentUploads.size());
            // Spreads work across uploads of similar age instead of finishing one file at a time.
            upload = currentUploads.get(index);

            // 3.3. Create the job for inserting the manifest 
            // or a random block
            if (upload.statusManifest == BlockStatus.notAvailable) {
                // Marking the manifest requesting before returning keeps findAvailableUploads from
                // selecting this upload again while the manifest job runs.
                upload.statusManifest = BlockStatus.requesting;
                return new UploadJob(upload);
            } else {
                List<Integer> availableBlocks = findAvailableBlocks(upload);
                if (availableBlocks.size() > 0) {
                    int blockNumber = random.nextInt(availableBlocks.size());
                    int block = availableBlocks.get(blockNumber);
                    // Marked requesting under this method's lock, so a later call's
                    // findAvailableBlocks excludes it. Listeners are notified with size 0.
                    upload.blocksStatus[block] = BlockStatus.requesting;
                    fireUploadBlockUpdate(upload, block,
                        BlockStatus.requesting, 0);
                    return new UploadJob(upload, block);
                }
            }
        }

        // Reached when no upload is eligible or the chosen upload has no notAvailable block.
        return null;
    }

}
