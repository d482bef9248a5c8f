/*
 * Builds, runs and tears down a set of background services that share one engine, one GMT time
 * zone and one synchronized list of known clients loaded from the database, and acts as the
 * messenger between them and the subscribed front ends. Each incoming message is handled on its
 * own thread by parseMessage, which either replies to the sender or broadcasts to every
 * subscriber. The services report back through the listener methods, which update the database and
 * the in-memory client list and then rebroadcast the change. Upload, download and uptime counters
 * are kept per session and added to totals that are read from and written back to the
 * configuration. initialize must run before a start message, because start and every handler use
 * the services created there; destroy saves the totals and closes the database.
 */
package solvivex.core;

import solvivex.core.database.Database;
import solvivex.core.fcp2.Node;
import solvivex.core.service.EngineService;
import solvivex.core.service.chat.discovery.ChatDiscoveryListener;
import solvivex.core.service.chat.discovery.ChatDiscoveryService;
import solvivex.core.service.chat.insert.ChatInsertService;
import solvivex.core.service.client.announcement.AnnouncementService;
import solvivex.core.service.client.discovery.DiscoveryListener;
import solvivex.core.service.client.discovery.DiscoveryService;
import solvivex.core.service.download.DownloadListener;
import solvivex.core.service.download.DownloadService;
import solvivex.core.service.filelist.collector.FilelistCollectorListener;
import solvivex.core.service.filelist.collector.FilelistCollectorService;
import solvivex.core.service.filelist.insert.FilelistInsertListener;
import solvivex.core.service.filelist.insert.FilelistInsertService;
import solvivex.core.service.filelist.shared.SharedFileListener;
import solvivex.core.service.filelist.shared.SharedFileService;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.request.discovery.UploadRequestDiscoveryListener;
import solvivex.core.service.request.discovery.UploadRequestDiscoveryService;
import solvivex.core.service.request.insert.UploadRequestInsertService;
import solvivex.core.service.upload.UploadListener;
import solvivex.core.service.upload.UploadService;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.main.Logging;
import solvivex.main.Version;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.Messenger;
import solvivex.messenger.ServerMessenger;
import solvivex.messenger.message.BlockUpdate;
import solvivex.messenger.message.ConfigResult;
import solvivex.messenger.message.DownloadFile;
import solvivex.messenger.message.FreenetFileBlockUpdate;
import solvivex.messenger.message.KnownClient;
import solvivex.messenger.message.SearchComments;
import solvivex.messenger.message.SearchFileName;
import solvivex.messenger.message.SearchQuery;
import solvivex.messenger.message.SearchResult;
import solvivex.messenger.message.SearchResultFile;
import solvivex.messenger.message.SharedFile;
import solvivex.messenger.message.Stats;
import solvivex.messenger.message.UploadFile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides all services like Download, Upload, Discovery...
 */
//multi services & multithreading implementation
public class SolviVex extends Messenger implements ChatDiscoveryListener, DownloadListener, DiscoveryListener, SharedFileListener, FilelistInsertListener, FilelistCollectorListener, UploadRequestDiscoveryListener, UploadListener
	{
	private static Logger logger = Logger.getLogger(SolviVex.class.getName());
	/**
	 * Created once by serverManager and then reused; it is subscribed to this object only while
	 * the "server" property is true.
	 */
	private ServerMessenger server = null;
	
	/**
	 * This instance's own entry in clients, set by start either from the configured ID_Client or
	 * from a freshly generated key.
	 */
	private KnownClient client;
	/**
	 * Read from the configuration in start and handed to the file list insert service before that
	 * service starts.
	 */
	private String clientPrivateAddress; 
	/**
	 * A single time zone instance passed to the announcement, discovery, upload request and chat
	 * services in initialize.
	 */
	private TimeZone gmt;
	/**
	 * Earliest time, in milliseconds, at which discoveryComplete prunes stale clients again; it
	 * starts at 0, so the first discovery always runs the pruning step.
	 */
	private long clientManageTime;
	
	private long uptime = 0L;			//complete time solvivex was up
	private long start_down = 0L;		//downloaded amount from previous sessions
	private long start_up = 0L;			//uploaded amount from previous sessions
	//this session data
	private long start_session = 0L;
	/**
	 * Reset to 0 by start and set by stop to the length of that run, so between a stop and the
	 * next start it holds the finished session.
	 */
	private long uptime_session = 0L;
	/**
	 * Grows with every download block for as long as the process lives; start never resets it, so
	 * it spans every start and stop cycle.
	 */
	private long session_down = 0L;
	private long session_up = 0L;
	
	/**
	 * Shared by reference with the discovery and collector services. Lookups here build a
	 * KnownClient from an ID alone and rely on equals to match it to the stored entry.
	 */
	private List<KnownClient> clients;
	
	/**
	 * Handed to every other service through setEngine; its isRunning state decides whether the
	 * application counts as started.
	 */
	private EngineService engineService;
	private AnnouncementService announcementService;
	private DiscoveryService discoveryService;
	private SharedFileService sharedFileService;
	private FilelistInsertService filelistInsertService;
	private FilelistCollectorService filelistCollectorService;
	private UploadRequestDiscoveryService uploadRequestDiscoveryService;
	private UploadRequestInsertService uploadRequestInsertService;
	private DownloadService downloadService;
	private UploadService uploadService;
	private ChatDiscoveryService chatDiscoveryService;
	private ChatInsertService chatInsertService;
	
	@Override
	public void initialize()
		{
		// The messenger base is initialized before the database and the services are set up.
		super.initialize ();
		
		try
			{
			// The database is required: if it cannot be opened, the message is printed and the
			// process exits with status 3.
			Database.open();
			}
		catch (Exception e)
			{
			System.out.println(e.getMessage());
			System.exit(3);
			}
		
		try
			{
			// Builds the in-memory client list from every Client row, including the stored file
			// list indexes and the last seen time.
			ResultSet rs = Database.executeQuery("SELECT Client.Name, Client.ID_Client, Client.Version, Client.PublicAddress, Client.FileListIndexFound, Client.FileListIndex , Client.TimeStamp FROM Client");
			clients = Collections.synchronizedList(new ArrayList<KnownClient>());
			while (rs.next())
				{
				clients.add(new KnownClient(rs.getString("Name"), rs.getString("ID_Client"), rs.getString("Version"), rs.getString("PublicAddress"), rs.getInt("FileListIndex"), rs.getInt("FileListIndexFound"), 0, 0, rs.getTimestamp("TimeStamp").getTime()));
				}
			
			// Per client, counts its FileList rows and sums the lengths of the referenced files;
			// for example, two entries of 100 and 250 bytes give Files 2 and FilesSize 350.
			rs = Database.executeQuery("SELECT FileList.ID_Client, COUNT(FileList.ID_Client) AS Files, SUM(FreenetFile.Length) AS FilesSize FROM FreenetFile, FileList WHERE FreenetFile.ID_FreenetFile = FileList.ID_FreenetFile GROUP BY ID_Client");
			while (rs.next())
				{
				// Rows whose ID is not in clients are skipped, so only clients already loaded get
				// counts.
				int index = clients.indexOf(new KnownClient(rs.getString("ID_Client")));
				if (index > -1)
					{
					KnownClient client = clients.get(index);
					
					client.files = rs.getInt("Files");
					client.filesSize = rs.getLong("FilesSize");
					}
				}
			}
		catch (SQLException e)
			{
			SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.9"), e);
			}
		
		// One GMT zone is used for all time-based services, so they share a common time base.
		gmt = TimeZone.getTimeZone("GMT-00:00");
		
		// Totals from earlier runs; an empty property leaves the field at 0, and a value of "5000"
		// for app.down makes start_down 5000.
		String config = Configuration.getProperty("app.uptime");
		if (!config.equals("")) uptime = Long.parseLong(config);
		
		config = Configuration.getProperty("app.down");
		if (!config.equals("")) start_down = Long.parseLong(config);
		
		config = Configuration.getProperty("app.up");
		if (!config.equals("")) start_up = Long.parseLong(config);
		
		// The engine is created first, since every service below receives it through setEngine.
		engineService = new EngineService();
		engineService.init();
		
		announcementService = new AnnouncementService();
		announcementService.init(gmt);
		announcementService.setEngine(engineService);
		
		discoveryService = new DiscoveryService();
		// The discovery service and the file list collector both receive the same clients list, so
		// their changes are seen here.
		discoveryService.init(gmt, clients);
		discoveryService.setEngine(engineService);
		discoveryService.addDiscoveryListener(this);

		downloadService = new DownloadService();
		downloadService.init();
		// The thread count comes from app.download.thread; a non-numeric value makes
		// Integer.parseInt throw here.
		downloadService.setThreadCount(Integer.parseInt(Configuration.getProperty("app.download.thread")));
		downloadService.setEngine(engineService);
		downloadService.addDownloadListener(this);
		
		sharedFileService = new SharedFileService();
		sharedFileService.init();
		sharedFileService.setEngine(engineService);
		sharedFileService.addSharedFileListener(this);
		
		filelistInsertService = new FilelistInsertService();
		// The file list insert service works from the shared file service's data.
		filelistInsertService.init(sharedFileService);
		filelistInsertService.setEngine(engineService);
		filelistInsertService.addFilelistInsertListener(this);
						
		filelistCollectorService = new FilelistCollectorService();
		filelistCollectorService.init(clients);
		filelistCollectorService.setEngine(engineService);
		filelistCollectorService.addFilelistCollectorListener(this);
		
		uploadService = new UploadService();
		uploadService.init();
		uploadService.setThreadCount(Integer.parseInt(Configuration.getProperty("app.upload.thread")));
		uploadService.setEngine(engineService);
		uploadService.addUploadListener(this);
		
		uploadRequestInsertService =  new UploadRequestInsertService();
		// The upload request insert service is given the download service, and the discovery
		// service below gets the shared file and upload services.
		uploadRequestInsertService.init(gmt, downloadService);
		uploadRequestInsertService.setEngine(engineService);
		uploadRequestDiscoveryService = new UploadRequestDiscoveryService();
		uploadRequestDiscoveryService.init(gmt, sharedFileService, uploadService);
		uploadRequestDiscoveryService.setEngine(engineService);
		// Both the upload request insert service and this object listen to upload request
		// discovery.
		uploadRequestDiscoveryService.addUploadRequestDiscoveryListener(uploadRequestInsertService);
		uploadRequestDiscoveryService.addUploadRequestDiscoveryListener(this);
		
		chatInsertService = new ChatInsertService();
		chatInsertService.init(gmt);
		chatInsertService.setEngine(engineService);
		chatDiscoveryService = new ChatDiscoveryService();
		chatDiscoveryService.init(gmt);
		chatDiscoveryService.setEngine(engineService);
		// As with upload requests, chat discovery notifies the chat insert service as well as this
		// object.
		chatDiscoveryService.addDiscoveryListener(chatInsertService);
		chatDiscoveryService.addDiscoveryListener(this);
		
		// Starts or stops the server messenger according to the "server" property.
		serverManager ();
		}
	
	private void start()
		{
		// One statement variable is reused for the client insert and the file list index lookup.
		PreparedStatement ps = null;
		
		//start services here
		
		engineService.setFcpNode(new Node(Configuration.getProperty("app.node.host"), Integer.parseInt(Configuration.getProperty("app.node.port"))));
		// The node is set from app.node.host and app.node.port just before the engine starts.
		engineService.start();
		
		//generate ID_Client and put it to config
		String thisID_Client = Configuration.getProperty("ID_Client");
		// An empty ID_Client means this installation has no identity yet, so a key pair is
		// generated and stored.
		if (thisID_Client.equals("")) //new client
			{
			try
				{
				// The first returned key is kept as the private address and the second as the
				// public address.
				String[] keys = engineService.generateSecretKey();
				Configuration.setProperty("ClientPrivateAddress", keys[0]);
				// The ID is the public key with its first four characters dropped and cut at the
				// first comma; for example, "XXXXabc,def" gives "abc".
				thisID_Client = keys[1].substring(4).split(",")[0];
				Configuration.setProperty("ID_Client", thisID_Client);
				// The new client's last seen time is now, and it is added to the shared list
				// before it is stored.
				client = new KnownClient(Configuration.getProperty("app.client.name"), thisID_Client, Version.getVersion(), keys[1], 0, 0, 0, 0, System.currentTimeMillis());
				clients.add(client); //add this client to client list
			
				// The new row starts with both file list indexes at 0.
				ps = Database.prepareStatement("INSERT INTO Client (ID_Client, Name, Version, PublicAddress, FileListIndexFound, FileListIndex, TimeStamp) VALUES (?, ?, ?, ?, '0', '0', ?)");
				ps.setString(1, client.clientId);
				ps.setString(2, client.userName);
				ps.setString(3, client.version);
				ps.setString(4, client.publicAddress);
				ps.setTimestamp(5, new Timestamp(client.listen));
				ps.executeUpdate();
			
				// Saving the configuration keeps the generated ID and private address for later
				// runs.
				Configuration.save();
				}
			catch (Exception e)
				{
				SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.0"), e);
				}
			}
		else
			client = clients.get(clients.indexOf(new KnownClient(thisID_Client)));
		
		// Read in both branches, so a returning client uses the address saved on its first run.
		clientPrivateAddress = Configuration.getProperty("ClientPrivateAddress");
		
		// The announcement service needs this client before it starts.
		announcementService.setClient(client);		
		
		// Services start in the order discovery, announcement, shared files, file lists, upload
		// requests, transfers and chat.
		discoveryService.start();
		announcementService.start();
		
		sharedFileService.start();
		
		// The private address and the stored index must be set before the file list insert service
		// starts.
		filelistInsertService.setClientPrivateAddress(clientPrivateAddress);
		try
			{
			// Resumes the file list index saved by filelistInsertComplete in an earlier run.
			ps = Database.prepareStatement("SELECT FileListIndex FROM Client WHERE ID_Client = ?");
			ps.setString(1, thisID_Client);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) filelistInsertService.setIndex(rs.getInt("FileListIndex"));
			}
		catch (SQLException e)
			{
			SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.1"), e);
			}
		filelistInsertService.start();
		filelistCollectorService.start();
		
		uploadRequestInsertService.start();
		uploadRequestDiscoveryService.start();
		
		downloadService.start();
		uploadService.start();
		
		chatDiscoveryService.start();
		chatInsertService.start();
		
		// The session clock starts only after every service has started.
		start_session = System.currentTimeMillis();
		// uptime_session holds the last finished session until here; from now on the running time
		// is start_session to now.
		uptime_session = 0;
		}
	
	private void stop()
		{
		// Closes the session: with a start at 10:00 and a stop at 10:30, uptime_session becomes
		// 1,800,000 ms and that amount is added to uptime.
		uptime_session += System.currentTimeMillis() - start_session;
		uptime += uptime_session;
		
		// Transfers are stopped first and the engine last, after every service that uses it.
		uploadService.stop();
		downloadService.stop();
		
		discoveryService.stop();
		announcementService.stop();
		
		sharedFileService.stop();
		filelistInsertService.stop();
		filelistCollectorService.stop();
		
		uploadRequestInsertService.stop();
		uploadRequestDiscoveryService.stop();
		
		chatDiscoveryService.stop();
		chatInsertService.stop();
		
		// The final status false is broadcast only after every service has stopped.
		engineService.stop();
		
		/* sending information */
		sendall(new Message(MessageTypes.status, false));
		}
	
	public void destroy()
		{		
		// Session time is added only while running; stop has already added it otherwise.
		if (engineService.isRunning())
			{
			uptime_session += System.currentTimeMillis() - start_session;
			uptime += uptime_session;
			}
		
		// Saves the totals; for example, start_down 5000 and session_down 1200 store 6200 as
		// app.down.
		Configuration.setProperty("app.uptime", Long.toString(uptime));
		Configuration.setProperty("app.down", Long.toString(start_down + session_down));
		Configuration.setProperty("app.up", Long.toString(start_up + session_up));
		
		// Each service is destroyed only if it was created.
		if (uploadService != null) uploadService.destroy();
		if (downloadService != null) downloadService.destroy();
		
		if (discoveryService != null) discoveryService.destroy();
		if (announcementService != null) announcementService.destroy();
		
		if (sharedFileService != null) sharedFileService.destroy();
		if (filelistCollectorService != null) filelistCollectorService.destroy();
		if (filelistInsertService != null) filelistInsertService.destroy();
		
		if (uploadRequestDiscoveryService != null) uploadRequestDiscoveryService.destroy();
		if (uploadRequestInsertService != null) uploadRequestInsertService.destroy();
		
		if (chatDiscoveryService != null) chatDiscoveryService.destroy();
		if (chatInsertService != null) chatInsertService.destroy();
		
		if (engineService != null) engineService.destroy();
		
		try
			{
			// Errors while closing the database are ignored, since the process is shutting down.
			Database.close();
			}
		catch (Exception e)
			{
			}
		
		// Drops the references so that nothing keeps the destroyed services alive.
		announcementService = null;
		discoveryService = null;
		sharedFileService = null;
		filelistInsertService = null;
		engineService = null;
		client = null;
		clientPrivateAddress = null;
		gmt = null;
		}
	
	@Override
	public void receive(final Messenger source, final Message msg)
		{
		// Each message is handled on a new thread so the sender is not blocked, which means
		// handlers can run at the same time.
		new Thread(new Runnable(){
		public void run()
		{
		parseMessage(source, msg);
		}
		}).start();
		}
	
	@Override
	public void sendall(final Message msg)
		{
		// Delivers on the caller's thread to each current subscriber in turn.
		for (Messenger messenger : getSubscriberList())
			{
			messenger.receive(this, msg);
			}
		}
	
	@Override
	public void send(final Messenger messenger, final Message msg)
		{
		// Delivers to one messenger, usually the source of a query.
		messenger.receive(this, msg);
		}

	private void parseMessage(Messenger source, Message msg)
		{
		// Message types not listed here are ignored.
		switch (msg.type)
			{
			case chatMessage:
				// Chat text from a subscriber is handed to the chat insert service.
				this.chatInsertService.addMessage((String) msg.message);
				break;
				
			/* CONFIG MESSAGE */
			case configQuery:
				// The reply pairs the shared directories with every configuration property.
				send(source, new Message(MessageTypes.configResult, new ConfigResult(sharedFileService.getSharedDirectories(), Configuration.getProperties())));
				break;
			case configUpdate:
				// The new properties are applied and saved before anything reads them below.
				Configuration.setProperties(((ConfigResult) msg.message).config);
				Configuration.save();
				
				// Logging is refreshed, then the transfer thread counts are read again from the
				// new configuration.
				Logging.update ();				
				downloadService.setThreadCount(Integer.parseInt(Configuration.getProperty("app.download.thread")));
				uploadService.setThreadCount(Integer.parseInt(Configuration.getProperty("app.upload.thread")));
				
				// When the engine is running, the download and upload services are started again
				// after their thread counts change.
				if (this.engineService.isRunning ())
					{
					this.downloadService.start();
					this.uploadService.start ();
					}
				
				// A changed "server" property starts or stops the server messenger here.
				serverManager ();
				sharedFileService.setSharedDirectories(((ConfigResult) msg.message).sharedDirectories);
				break;
				
			/* DOWNLOAD MESSAGES */
			case downloadAdd:
				// Broadcasts and refreshes the statistics only if at least one download was added.
				List<DownloadFile> added = downloadService.addDownload(((List<String>) msg.message));
				if (added.size() > 0)
					{
					sendall(new Message(MessageTypes.downloadAdd, added));
					sendStatsDown();
					}
				break;
			case downloadCancel:
				List<DownloadFile> canceled = downloadService.cancelDownload(((List<DownloadFile>) msg.message));
				if (canceled.size() > 0)
					{
					sendall(new Message(MessageTypes.downloadCancel, canceled));
					sendStatsDown();
					}
				break;
			// The download list goes only to the asker, while the statistics go to every
			// subscriber.
			case downloadQuery:
				send(source, new Message(MessageTypes.downloadResult, downloadService.getDownloads()));
				sendStatsDown();
				break;
			case downloadRemoveOld:
				List<DownloadFile> removed = downloadService.removeOldDownload();
				// The removal is broadcast even when the list is empty.
				sendall(new Message(MessageTypes.downloadRemoveOld, removed));
				sendStatsDown();
				break;				
			case downloadResume:
				// Resumed and stopped downloads are broadcast without a statistics update.
				List<DownloadFile> resumed = downloadService.resumeDownload(((List<DownloadFile>) msg.message));
				sendall(new Message(MessageTypes.downloadResume, resumed));
				break;
			case downloadStop:
				List<DownloadFile> stopped = downloadService.stopDownload(((List<DownloadFile>) msg.message));
				sendall(new Message(MessageTypes.downloadStop, stopped));
				break;
				
			/* KNOWN CLIENT MESSAGE */
			case knownClientQuery:
				// Sends the live shared list itself rather than a snapshot.
				send(source, new Message(MessageTypes.knownClientResult, clients));
				break;
				
			/* SEARCH MESSAGES */
			case searchCommentsQuery:
				try
					{
					// Lists every client's rating and comment for the file with the given key.
					PreparedStatement ps1 = Database.prepareStatement("SELECT FileList.ID_Client, FileList.Rating, FileList.Comment FROM FreenetFile, FileList WHERE FreenetFile.ID_FreenetFile = FileList.ID_FreenetFile AND FreenetFile.Key = ?");
					ps1.setString(1, (String) msg.message);
					ResultSet rs = ps1.executeQuery();
					List<SearchComments> result = new ArrayList<SearchComments>();
					while (rs.next())
						{
						result.add(new SearchComments(rs.getString("ID_Client"), rs.getInt("Rating"), rs.getString("Comment")));
						}
					send(source, new Message(MessageTypes.searchCommentsResult, result));
					}
				catch (SQLException e)
					{
					SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.11"), e);
					}
				break;
			case searchFileNameQuery:
				try
					{
					// Counts how many listings use each name for one key; for example, two under
					// "a.txt" and one under "b.txt" give ("a.txt", 2) and ("b.txt", 1).
					PreparedStatement ps1 = Database.prepareStatement("SELECT FileList.Name, COUNT(FileList.Name) AS Num FROM FreenetFile, FileList WHERE FreenetFile.ID_FreenetFile = FileList.ID_FreenetFile AND FreenetFile.Key = ? GROUP BY FileList.Name");
					ps1.setString(1, (String) msg.message);
					ResultSet rs = ps1.executeQuery();
					List<SearchFileName> result = new ArrayList<SearchFileName>();
					while (rs.next())
						{
						result.add(new SearchFileName(rs.getString("Name"), rs.getInt("Num")));
						}
					send(source, new Message(MessageTypes.searchFileNameResult, result));
					}
				catch (SQLException e)
					{
					SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.10"), e);
					}
				break;
			case searchQuery:
				try
					{
					SearchQuery searchQuery = (SearchQuery) msg.message;
					// The inner query counts, per file, the listings of other clients whose name,
					// and optionally comment, matches the pattern, and takes their latest time
					// stamp.
					String sql1 =	"SELECT ID_FreenetFile, COUNT(ID_FreenetFile) AS Availability, MAX(Client.TimeStamp) AS Date FROM FileList, Client WHERE Client.ID_Client <> '" +
							Configuration.getProperty("ID_Client") + "' AND FileList.ID_Client = Client.ID_Client AND (";
						if (searchQuery.caseSensitive)
							{
							sql1 += "Name LIKE ?";
							if (searchQuery.extendsInComment) sql1 += " OR FileList.Comment LIKE ?";
							}
						else
							{
							sql1 += "UPPER(Name) LIKE UPPER(?)";
							if (searchQuery.extendsInComment) sql1 += " OR UPPER(FileList.Comment) LIKE UPPER(?)";
							}
					sql1 += ") GROUP BY ID_FreenetFile";
			
					
					// The outer query adds each file's name, length and key to those counts;
					// DISTINCT is needed because the join with FileList repeats each file once per
					// listing.
					String sql =	"SELECT DISTINCT FreenetFile.Name, FreenetFile.Length, Search.Availability, FreenetFile.Key, Search.Date FROM FreenetFile, FileList, (" +
							sql1 + ") AS Search WHERE FreenetFile.ID_FreenetFile = Search.ID_FreenetFile AND FreenetFile.ID_FreenetFile = FileList.ID_FreenetFile";
					
					// Both size limits are strict, so a file exactly at a limit is excluded.
					if (searchQuery.minimumSize) sql += " AND FreenetFile.Length > ?";
					if (searchQuery.maximumSize) sql += " AND FreenetFile.Length < ?";
					
					PreparedStatement ps1 = Database.prepareStatement(sql);
					
					// Parameters are bound in the order their placeholders were appended; with
					// case-insensitive search, comments and a maximum size, index 1 and 2 take the
					// pattern and index 3 takes the maximum.
					int i = 1;

					// Both branches bind the same values; only the SQL text differs.
					if (searchQuery.caseSensitive)
						{
						ps1.setString(i++, searchQuery.pattern);
						if (searchQuery.extendsInComment) ps1.setString(i++, searchQuery.pattern);
						}
					else
						{
						ps1.setString(i++, searchQuery.pattern);
						if (searchQuery.extendsInComment) ps1.setString(i++, searchQuery.pattern);	
						}
					if (searchQuery.minimumSize) ps1.setLong(i++, searchQuery.minimumFileSize);
					if (searchQuery.maximumSize) ps1.setLong(i++, searchQuery.maximumFileSize);

					ResultSet rs = ps1.executeQuery();
					
					List<SearchResultFile> result = new ArrayList<SearchResultFile>();
					Calendar listen = Calendar.getInstance();
					while (rs.next())
						{
						// The latest listing time is rounded down in the default time zone; for
						// example, 14:37:12.500 becomes 14:00:00.000.
						listen.setTimeInMillis(rs.getTimestamp("Date").getTime());
						listen.set(Calendar.MINUTE, 0); //round down to the hour
						listen.set(Calendar.SECOND, 0);
						listen.set(Calendar.MILLISECOND, 0);
						result.add(new SearchResultFile(rs.getString("Name"), rs.getLong("Length"), rs.getInt("Availability"), rs.getString("Key"), listen.getTimeInMillis()));
						}
					ps1.close();
					// The reply is labelled with the pattern minus its first and last character;
					// for example, "%foo%" gives "foo".
					send(source, new Message(MessageTypes.searchResult, new SearchResult(searchQuery.pattern.substring(1, searchQuery.pattern.length()-1), result)));
					}
				catch (SQLException e)
					{
					SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.12"), e);
					}
				break;

			/* SHARED FILE MESSAGES */
			case sharedQuery:
				send(source, new Message(MessageTypes.sharedResult, sharedFileService.getSharedFiles()));
				break;
			case sharedUpdate:
				// Broadcasts the changed entries and marks the file list for another insert.
				sendall(new Message(MessageTypes.sharedUpdate, sharedFileService.sharedFileUpdate((List<SharedFile>) msg.message)));
				filelistInsertService.setChanged(true);
				break;
				
			/* STARTUP/STOP MESSAGES */
			case start:
				// A start while running only reports status true again.
				if (engineService.isRunning())
					{
					this.sendall(new Message(MessageTypes.status, true));
					return;
					}
				
				// start runs on this message thread; the status sent afterwards shows whether the
				// engine actually came up.
				start ();
				this.sendall(new Message(MessageTypes.status, engineService.isRunning()));
				break;
			case status:
				this.send(source, new Message (MessageTypes.status, this.engineService.isRunning ()));
				break;
			case stop:
				// A stop while already stopped only reports status false again.
				if (!engineService.isRunning())
					{
					this.sendall(new Message(MessageTypes.status, false));
					return;
					}
				
				// Stopping runs on its own named thread, and stop itself broadcasts the final
				// status.
				new Thread(new Runnable () {
					public void run ()
						{
						Thread.currentThread ().setName (I18n.getString("SolviVex.15"));
						
						SolviVex.this.stop ();
						}
					}).start();
				break;
				
			/* UPLOAD MESSAGE */
			case uploadQuery:
				// The upload list goes only to the asker, while the statistics go to every
				// subscriber.
				send(source, new Message(MessageTypes.uploadResult, uploadService.getUploads()));
				sendStatsUp();
				break;
				
			/* CLIENT MESSAGE */
			case clientSeeFiles:
				try
					{
					// One statement is reused for each requested client, and each client's files
					// are sent as a separate search result labelled with its user name.
					PreparedStatement ps1 = Database.prepareStatement("SELECT DISTINCT FreenetFile.Name, FreenetFile.Length, FreenetFile.Key, Search.Date FROM FreenetFile, FileList, (SELECT ID_FreenetFile, Client.TimeStamp AS Date FROM FileList, Client WHERE Client.ID_Client = ? AND FileList.ID_Client = Client.ID_Client) AS Search WHERE FreenetFile.ID_FreenetFile = Search.ID_FreenetFile AND FreenetFile.ID_FreenetFile = FileList.ID_FreenetFile");
					// This local list holds the requested clients and hides the clients field
					// inside this case.
					List<KnownClient> clients = ((List<KnownClient>) msg.message);
					for (KnownClient client : clients)
						{
						ps1.setString(1, client.clientId);
						ResultSet rs = ps1.executeQuery();
						
						List<SearchResultFile> result = new ArrayList<SearchResultFile>();
						Calendar listen = Calendar.getInstance();
						
						while (rs.next())
							{
							listen.setTimeInMillis(rs.getTimestamp("Date").getTime());
							listen.set(Calendar.MINUTE, 0); //round down to the hour
							listen.set(Calendar.SECOND, 0);
							listen.set(Calendar.MILLISECOND, 0);
							
							// Availability is fixed at 1, since the files come from a single
							// client.
							result.add(new SearchResultFile(rs.getString("Name"), rs.getLong("Length"), 1, rs.getString("Key"), listen.getTimeInMillis()));
							}
						send(source, new Message(MessageTypes.searchResult, new SearchResult(client.userName, result)));
						}
					}
				catch (SQLException e)
					{
					SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.10"), e);
					}
				break;
			}
		}
	
	/**
	 * Broadcasts the discovered client, refreshes the availability of each download and, at most
	 * once an hour, removes clients not seen for a set number of days.
	 */
	public void discoveryComplete(KnownClient client)
		{
		sendall(new Message(MessageTypes.knownClientDiscovery, client));
		
		try
			{
			// For one file, counts its listings across clients and takes the latest time stamp of
			// those clients.
			PreparedStatement ps = Database.prepareStatement("SELECT COUNT(FileList.ID_FreenetFile) AS Availability, MAX(Client.TimeStamp) AS Date FROM FileList, Client WHERE FileList.ID_Client = Client.ID_Client AND FileList.ID_FreenetFile = ? GROUP BY ID_FreenetFile");
			
			//refresh availability and date of every download
			for (DownloadFile download : downloadService.getDownloads())
				{
				ps.setInt(1, download.ID_FreenetFile);
				ResultSet rs = ps.executeQuery();
				// A download whose file has no listings keeps its old availability and date.
				if (rs.next())
					{
					// The block list stays empty, so the message carries only the new availability
					// and date.
					List<BlockUpdate> blockUpdate = new ArrayList<BlockUpdate>(1);
					Calendar listen = Calendar.getInstance();
					listen.setTimeInMillis(rs.getTimestamp("Date").getTime());
					listen.set(Calendar.MINUTE, 0); //round down to the hour
					listen.set(Calendar.SECOND, 0);
					listen.set(Calendar.MILLISECOND, 0);
					download.availability = rs.getInt("Availability");
					download.date = listen.getTimeInMillis();
					sendall(new Message(MessageTypes.downloadBlockUpdate, new FreenetFileBlockUpdate(download.ID_FreenetFile, blockUpdate, download.availability, download.date)));
					}
				}
			
			// Pruning is rate-limited by clientManageTime.
			if (this.clientManageTime < System.currentTimeMillis())
				{
				ps = Database.prepareStatement("DELETE FROM Client WHERE ID_Client = ?");

				// app.client.clean is a number of days; 0 or less turns pruning off, though the
				// next check is still pushed an hour ahead.
				long dayClient = Long.parseLong(Configuration.getProperty("app.client.clean"));
				if (dayClient > 0)
					{
					// For 30 days, the cutoff is now minus 2,592,000,000 ms; the product is
					// computed as a long because dayClient is a long.
					long removeTime = System.currentTimeMillis() - (dayClient * 24 * 60 * 60 * 1000);
					// Stale clients are collected first and removed after the loop, so the list is
					// not changed while it is iterated.
					List<KnownClient> removedClient = new ArrayList<KnownClient>();
					for (KnownClient cleanClient : clients)
						{				
						if (cleanClient.listen < removeTime)
							{					
							ps.setString(1, cleanClient.clientId);
							ps.executeUpdate();
							
							removedClient.add(cleanClient);
							}
						}
					if (removedClient.size() > 0)
						{
						clients.removeAll(removedClient);
						sendall(new Message(MessageTypes.knownClientRemove, removedClient));
						}
					}
				
				// The next pruning check happens no earlier than one hour from now.
				clientManageTime = System.currentTimeMillis() + 3600000; // 1 hour
				}			
			}
		catch (SQLException e)
			{
			SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.20"), e);
			}
		}

	public void discoveryNewIndexFound(int index)
		{
		// A new discovery index is passed on to the announcement service.
		announcementService.setIndex(index);
		}
	
	public void discoveryLastIndexPast()
		{
		// Reaching the last discovery index is passed on to the announcement service.
		announcementService.discoveryLastIndexPast();
		}
	
	public void sharedFileHashingComplete(SharedFile sharedFile)
		{
		// A single hashed file is sent in the same list form as other shared updates.
		List<SharedFile> updated = new ArrayList<SharedFile>(1);
		updated.add(sharedFile);
		sendall(new Message(MessageTypes.sharedUpdate, updated));
		}

	public void sharedFileUnsharedFile(List<SharedFile> unsharedFiles)
		{
		// One delete statement is prepared and reused for every unshared file.
		PreparedStatement ps = null;
		
		try
			{
			ps = Database.prepareStatement("DELETE FROM FreenetFile WHERE ID_FreenetFile = ?");
			}
		catch (SQLException e)
			{
			SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.18"), e);
			}
		
		for (SharedFile sf : unsharedFiles)
			{
			try
				{
				UploadFile upload = new UploadFile(sf.ID_FreenetFile);
				// An upload removal is broadcast only if the service actually removed one for that
				// file.
				if(uploadService.removeUpload(upload))
					{
					sendall(new Message(MessageTypes.uploadRemove, upload));
					}
				
				// An SQL error on one file is skipped and the loop continues with the rest.
				ps.setInt(1, sf.ID_FreenetFile);
				ps.executeUpdate();
				}
			catch (SQLException e)
				{
				}
			}
		
		// The whole unshared list is broadcast once, after all rows are handled.
		sendall(new Message(MessageTypes.sharedRemove, unsharedFiles));
		}
	
	public void sharedFileListChanged()
		{		
		// Only sets a flag; the insert service decides when to publish the new list.
		filelistInsertService.setChanged(true);
		}

	/**
	 * Stores the new index of this client's own file list, updates the in-memory copy and asks for
	 * an immediate announcement.
	 */
	public void filelistInsertComplete(int index)
		{
		try
			{
			PreparedStatement ps = Database.prepareStatement("UPDATE Client SET FileListIndex = ? WHERE ID_Client = ?");
			ps.setInt(1, index);
			ps.setString(2, client.clientId);
			ps.executeUpdate();
			
			client.index = index;
			
			// Runs only after the database update succeeds, so the announced index matches the
			// stored one.
			announcementService.insertNow();
			}
		catch (SQLException e)
			{
			SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.18"), e);
			}
		}
	
	public void filelistCollectingComplete(KnownClient client)
		{
		try
			{
			// Stores the index at which this client's file list was found.
			PreparedStatement ps = Database.prepareStatement("UPDATE Client SET FileListIndexFound = ? WHERE ID_Client = ?");
			ps.setInt(1, client.indexFound);
			ps.setString(2, client.clientId);
			ps.executeUpdate();
			
			int clientsIndex = clients.indexOf(client);
			// The stored entry takes the collected list. It is kept itself, since it may hold a
			// newer announcement than the one the list was fetched for. A client that is not in
			// the list is not added.
			if (clientsIndex > -1)
				{
				KnownClient listed = clients.get(clientsIndex);
				listed.indexFound = client.indexFound;
				listed.files = client.files;
				listed.filesSize = client.filesSize;
				client = listed;
				}
			
			// Uses the merged entry, so the broadcast and the download refresh see the stored
			// client.
			discoveryComplete(client);
			}
		catch (SQLException e)
			{
			SolviVex.logger.log (Level.WARNING, I18n.getString("SolviVex.19"), e);
			}
		}
	
	public void downloadUpdate(DownloadFile download)
		{
		// Download state changes are passed straight to every subscriber.
		sendall(new Message(MessageTypes.downloadUpdate, download));
		}

	public void downloadBlockUpdate(DownloadFile download, int blockNumber, BlockStatus blockStatus, int blockSize)
		{
		// The block size is counted even for retried blocks, so the total tracks bytes reported
		// rather than unique data.
		session_down += blockSize; // add to this session
		
		List<BlockUpdate> blockUpdate = new ArrayList<BlockUpdate>(1);
		blockUpdate.add(new BlockUpdate(blockNumber, blockStatus));
		
		// The message repeats the download's current availability and date with the single changed
		// block.
		sendall(new Message(MessageTypes.downloadBlockUpdate, new FreenetFileBlockUpdate(download.ID_FreenetFile, blockUpdate, download.availability, download.date)));

		sendStatsDown();
		}
	
	/**
	 * Announces the new upload and the shared file whose state changed with it.
	 */
	public void uploadRequestDiscoveryAdd(SharedFile sharedFile, UploadFile upload) {
		sendall(new Message(MessageTypes.uploadAdd, upload));
		
		List<SharedFile> result = new ArrayList<SharedFile>(1);
		result.add(sharedFile);
		sendall(new Message(MessageTypes.sharedUpdate, result));
	}
	
	public void uploadRequestDiscoveryUpdate(int ID_FreenetFile, List<BlockUpdate> blockUpdate, long time)
		{
		// Availability is sent as 0 for uploads.
		sendall(new Message(MessageTypes.uploadBlockUpdate, new FreenetFileBlockUpdate(ID_FreenetFile, blockUpdate, 0, time)));
		}

	/**
	 * Upload request index events need no action here.
	 */
	public void uploadRequestDiscoveryNewIndexFound(int index)
		{
		}
	
	public void uploadRequestDiscoveryLastIndexPast()
		{
		}
	
	/** Sends the changed upload block and the upload statistics to all subscribers.
	 * @param upload upload which is changed
	 * @param blockNumber number of the changed block
	 * @param blockStatus new status of the block
	 * @param blockSize size of the block, counted to this session
	 */
	public void uploadBlockUpdate(UploadFile upload, int blockNumber, BlockStatus blockStatus, int blockSize)
		{
		session_up += blockSize; // add to this session
		List<BlockUpdate> blockUpdate = new ArrayList<BlockUpdate>(1);
		blockUpdate.add(new BlockUpdate(blockNumber, blockStatus));
		
		// Availability is sent as 0 for uploads, as in uploadRequestDiscoveryUpdate.
		sendall(new Message(MessageTypes.uploadBlockUpdate, new FreenetFileBlockUpdate(upload.ID_FreenetFile, blockUpdate, 0, upload.date)));
		sendStatsUp();
		}
	
	public void uploadRemove(UploadFile upload)
		{
		// The shared file is looked up by name and directory, and the returned entry is broadcast
		// after the removal.
		SharedFile sharedFile = sharedFileService.updateUpload(new SharedFile(upload.name, upload.directory));
		sendall(new Message(MessageTypes.uploadRemove, upload));
		
		List<SharedFile> updated = new ArrayList<SharedFile>(1);
		updated.add(sharedFile);
		sendall(new Message(MessageTypes.sharedUpdate, updated));
		}
	
	public void uploadManifestError()
		{
		// A manifest error causes only the manifest to be rehashed.
		sharedFileService.rehashManifest();
		}
	
	public void uploadBlockError()
		{
		// A block error causes every shared file to be rehashed.
		sharedFileService.rehashAll();
		}
	
	public void chatDiscoveryComplete(String message)
		{
		// Discovered chat text is broadcast to every subscriber.
		sendall(new Message(MessageTypes.chatMessage, message));
		}
	
	/**
	 * Chat index events need no action here.
	 */
	public void chatDiscoveryNewIndexFound(int index)
		{
		}
	
	public void chatDiscoveryLastIndexPast()
		{
		}
	
	/**
	 * While running, the current run time is added; for example, uptime 3,600,000 and a session
	 * started 60,000 ms ago report a total of 3,660,000 and a session of 60,000.
	 */
	private void sendStatsDown()
		{
		if (engineService.isRunning())
			{
			sendall(new Message(MessageTypes.statsDown, new Stats(uptime + uptime_session + (System.currentTimeMillis() - start_session), uptime_session + (System.currentTimeMillis() - start_session), start_down + session_down, session_down)));
			}
		else
			{
			// When stopped, stop has already added the last session to uptime, so the stored
			// values are sent as they are.
			sendall(new Message(MessageTypes.statsDown, new Stats(uptime, uptime_session, start_down + session_down, session_down)));
			}
		}
	
	/**
	 * Works the same way as sendStatsDown, using the upload counters.
	 */
	private void sendStatsUp()
		{
		if (engineService.isRunning())
			{
			sendall(new Message(MessageTypes.statsUp, new Stats(uptime + uptime_session + (System.currentTimeMillis() - start_session), uptime_session + (System.currentTimeMillis() - start_session), start_up + session_up, session_up)));
			}
		else sendall(new Message(MessageTypes.statsUp, new Stats(uptime, uptime_session, start_up + session_up, session_up)));
		}
	
	/**
	 * Creates the server messenger once, then runs or stops it to match the "server" property; if
	 * it is already in the wanted state, nothing changes.
	 */
	private void serverManager()
		{
		if (server == null)
			{
			server = new ServerMessenger ();
			server.initialize ();
			}
		
		if (Boolean.parseBoolean(Configuration.getProperty("server")) && !server.isRunning())
			{
			Thread th = new Thread(server);
			// Both subscriptions are made before the server thread starts, so messages can pass
			// either way as soon as it runs.
			server.subscribe(this);
			subscribe(server);		
			
			th.start();
			}
		else if (!Boolean.parseBoolean(Configuration.getProperty("server")) && server.isRunning())
			{
			// Both subscriptions are removed before the server is stopped.
			unsubscribe(server);
			server.unsubscribe(this);
			server.stop();
			}
		}
	}
