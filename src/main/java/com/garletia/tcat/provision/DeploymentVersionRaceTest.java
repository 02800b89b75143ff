/*
 * Interactive console tool that stress-tests concurrent creation of deployment versions in a
 * repository on disk. The command loop reads commands. "test" asks for settings, then runs
 * testDeploymentVersionRace on its own thread: it loads the Spring context, logs in, and has a
 * fixed pool of workers each add a new version to the same deployment inside a JCR transaction,
 * round after round. "stop" clears the static keepTesting flag, which the running test checks
 * between rounds, then builds and closes its own context.
 */
package com.garletia.tcat.provision;

import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentVersion;

import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.acegisecurity.Authentication;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.providers.ProviderManager;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.apache.jackrabbit.core.config.ConfigurationException;
import org.apache.log4j.PropertyConfigurator;
import org.mule.galaxy.impl.cache.ThreadLocalCacheProviderFacade;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;
import org.springmodules.jcr.SessionFactoryUtils;

public class DeploymentVersionRaceTest {

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public static final int COPIES_TO_KEEP = 10;

	/**
	 * Static so that the separate instance created by the stop command can end the loop of the
	 * instance already testing. It is set true just before the rounds start, and set false by stop
	 * or by a worker that finds no latest version.
	 */
	private static boolean keepTesting = false;

	private static Console console;

	private Session session;
	private int threadpoolSize = 10;
	private int maxIterations = 10;

	private String repositoryFilesystemPath;
	private String username;
	private String password;

	private String deploymentId;

	/**
	 * Appended to the data directory path to reach the console's classes directory, where
	 * log4j.properties is read; e.g. /opt/tcat-data becomes /opt/webapps/console/WEB-INF/classes
	 * once canonicalized.
	 */
	private String relativePathFromDataToClasses = "/../webapps/console/WEB-INF/classes";

	/**
	 * Spring XML files loaded in this order by getApplicationContext; the classpath*: entry takes
	 * every matching file on the classpath, not just the first.
	 */
	private String[] configLocations = { "/META-INF/applicationContext-core.xml",
			"/META-INF/applicationContext-core-extensions.xml", "/META-INF/applicationContext-acegi-security.xml",
			"/META-INF/applicationContext-web.xml", "/META-INF/applicationContext-cache.xml",
			"classpath*:/META-INF/galaxy-applicationContext.xml" };

	public static void main(String[] args) {

			console = System.console();
			if (console == null) {
				System.err.println("DeploymentVersionRaceTest needs a terminal.");
				System.exit(1);
			}
			console.printf(LINE_SEPARATOR + "DeploymentVersionRaceTest utility" + LINE_SEPARATOR);

			String command = "-";

			while(true) {
				command = console.readLine("> ");

				// readLine returns null at end of input, which exits like quit. The checks below
				// are independent ifs: help is matched case-sensitively, while test and stop
				// ignore case.
				if(command == null || command.equalsIgnoreCase("exit") || command.equalsIgnoreCase("quit")) {
					console.printf(LINE_SEPARATOR);
					System.exit(0);
				}

				if(command.equals("?") || command.equals("help")) {
					console.printf("Available commands: " + LINE_SEPARATOR);
					console.printf("  test - Begin testing." + LINE_SEPARATOR);
					console.printf("  stop - Stop testing." + LINE_SEPARATOR);
				}

				if( command.equalsIgnoreCase("test") ) {

					DeploymentVersionRaceTest t = new DeploymentVersionRaceTest();
					t.repositoryFilesystemPath = console.readLine("Path on the filesystem to the repository data directory? [./tcat-data] ");
					if( t.repositoryFilesystemPath == null || t.repositoryFilesystemPath.length() < 1 ) {
						t.repositoryFilesystemPath = "tcat-data";
					}
					// A relative path is resolved against the working directory, e.g. tcat-data
					// becomes <cwd>/tcat-data; if canonicalizing fails, the path stays relative.
					if( ! new File(t.repositoryFilesystemPath).isAbsolute() ) {
						try {
							t.repositoryFilesystemPath = (new File(".", t.repositoryFilesystemPath)).getCanonicalPath();
						} catch (IOException e) { e.printStackTrace(); }
					}
					t.username = console.readLine("Username of the user account to log into the repository with? [admin] ");
					if( t.username == null || t.username.length() < 1 ) {
						t.username = "admin";
					}
					char[] password = console.readPassword("Password? [admin] ");
					t.password = password == null ? null : new String(password);
					if( t.password == null || t.password.length() < 1 ) {
						t.password = "admin";
					}
					t.deploymentId = console.readLine("ID of the deployment to modify? ");
					try {
						// parseInt throws NumberFormatException for a blank, non-numeric or null
						// (end of input) answer, so each of those falls back to 10.
						t.threadpoolSize = Integer.parseInt(console.readLine("Number of concurrent threads? [10] "));
					} catch(NumberFormatException e) { t.threadpoolSize = 10; }
					try {
						t.maxIterations = Integer.parseInt(console.readLine("Max number of test iterations? [10] "));
					} catch(NumberFormatException e) { t.maxIterations = 10; }

					// The test runs beside the command loop, so that "stop" can halt it.
					final DeploymentVersionRaceTest test = t;
					new Thread(new Runnable() {
						public void run() {
							test.testDeploymentVersionRace(null);

							console.printf("Test ended." + LINE_SEPARATOR);
						}
					}, "race-test").start();
				} // if( command.equalsIgnoreCase("test") ) {

				if( command.equalsIgnoreCase("stop") ) {

					// A fresh instance with no defaults. It shares only the static keepTesting
					// flag with the running test, and it builds and closes its own application
					// context from the answers given here.
					DeploymentVersionRaceTest t = new DeploymentVersionRaceTest();
					t.repositoryFilesystemPath = console.readLine("Absolute path on the filesystem to the repository data directory? ");
					if( ! new File(t.repositoryFilesystemPath).isAbsolute() ) {
						try {
							t.repositoryFilesystemPath = (new File(".", t.repositoryFilesystemPath)).getCanonicalPath();
						} catch (IOException e) { e.printStackTrace(); }
					}
					t.username = console.readLine("Username of the user account to log into the repository with? ");
					char[] password = console.readPassword("Password? ");
					t.password = password == null ? null : new String(password);

					t.stop(null);

					console.printf("Stopping test.." + LINE_SEPARATOR);
				} // if( command.equalsIgnoreCase("stop") ) {

			} // while(true) {

	}

	/**
	 * A supplied session is used as is; otherwise this thread logs in. The pause is 13 seconds
	 * (1000 ms × 13) before the beans are fetched. Any exception that reaches this method is
	 * printed and ends the run.
	 */
	public void testDeploymentVersionRace(Session session) {

		try {

			if(session != null) {
				this.session = session;
			}
				else {
				if(this.session == null) {
					initRepositoryAndLogIn();
				}
			}


			try { Thread.sleep(1000 * 13); } catch(InterruptedException ie) { }


			final DeploymentService ds = (DeploymentService) applicationContext.getBean("deploymentService");
			final SessionFactory sf = (SessionFactory) applicationContext.getBean("sessionFactory");

			// Names workers test-worker-0, test-worker-1 and so on, all in one pool-test thread
			// group under the caller's group.
			class MyThreadFactory implements ThreadFactory {
				AtomicLong threadCount = new AtomicLong(0);
				ThreadGroup threadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(), "pool-test");
				public Thread newThread(Runnable r) {
					String threadName = "test-worker-" + threadCount.getAndIncrement();
					return new Thread(threadGroup, r, threadName);
				}
			} // class MyThreadFactory

			ExecutorService executor = Executors.newFixedThreadPool(threadpoolSize, new MyThreadFactory());

			ExecutorCompletionService<Boolean> compService = new ExecutorCompletionService<Boolean>(executor);

			List<Callable<Boolean>> testers = new ArrayList<Callable<Boolean>>();

			// One callable per pool thread, so each round occupies every worker once; the same
			// callables are resubmitted every round.
			for(int i=0; i<threadpoolSize; i++) {
				final int j = i;
				final DeploymentService deploymentService = ds;
				final SessionFactory sessionFactory = sf;
				final Session initialThreadSession = session;

				Callable<Boolean> c =
						new Callable<Boolean>() {

							private Session session;

							public Boolean call() throws Exception {

									console.printf("Thread "+j+" running." + LINE_SEPARATOR);

									try {

										// Without a passed-in session, the worker logs in on its
										// own thread, because the security context and the session
										// bound to the factory are held per thread.
										if(initialThreadSession != null) {
											session = initialThreadSession;
										} else {
											if(session == null) {
												initRepositoryAndLogIn();
											}
										}

										SecurityUtils.startDoPrivileged();

							    	JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {

									public Object doInJcr(Session session) throws IOException, RepositoryException {

										try {

											// Each worker loads the same deployment and makes a
											// new latest version that copies the applications and
											// date of the latest one it sees, so concurrent
											// workers race to append to one deployment.
											Deployment d = deploymentService.getDeployment(deploymentId, false);

								    	d.setName(new String(d.getName()));		// Force a change

								    	DeploymentVersion dvLatest = d.getLatest();
								    	if(dvLatest == null) {
								    		console.printf("FAILED!  Latest deploymentVersion = null.");
								    		// Clearing the flag ends the run after the current
								    		// round; the workers already submitted still complete.
								    		keepTesting = false;
											return false;
								    	}
								    	DeploymentVersion dvNew = new DeploymentVersion();
								    	dvNew.setApplications(dvLatest.getApplications());
								    	dvNew.setDate(dvLatest.getDate());
								    	dvNew.setDeployment(d);
								    	d.setLatest(dvNew);

								    	String id = deploymentService.newDeploymentVersion(d, false);
								    	console.printf("Thread "+j+" ID: "+id + LINE_SEPARATOR);

										} catch (Exception e) {
								    	// Exceptions are printed and swallowed, so the transaction
								    	// callback returns normally and call still returns true.
								    	console.printf(""+e);
								    }

								   	return null;
								}});


									} finally {
										SecurityUtils.endDoPrivileged();
									}
										return true;
							} // public Boolean call() throws Exception {

						}; // Callable<Boolean> c =

				testers.add(c);

			}

			keepTesting = true;

			// Each round submits all callables and then takes exactly as many results, so rounds
			// never overlap; e.g. 10 threads and 10 iterations make up to 100 version creations.
			// get rethrows a worker's exception as ExecutionException, which goes to the outer
			// catch.
			for(int iteration=0; keepTesting && iteration < this.maxIterations; iteration++) {

				for(Callable<Boolean> t : testers) {
					compService.submit(t);
				}

				for(int i=0; i<testers.size(); i++) {
					Boolean b = compService.take().get();
				}
			}

			// shutdown does not wait, but every submitted task has already been taken above, so
			// none is pending.
			executor.shutdown();

			shutDownRepository();

		} catch (Throwable t) {
			t.printStackTrace();
		}

	}


	/**
	 * Clears the flag first, so a running test stops at its next round boundary, then logs in and
	 * shuts down through this instance's own context and session.
	 */
	public void stop(Session session) {

		keepTesting = false;

		try {

			if(session != null) {
				this.session = session;
			}
				else {
				if(this.session == null) {
					initRepositoryAndLogIn();
				}
			}

			shutDownRepository();

		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	private ApplicationContext applicationContext;

	/**
	 * Order matters: build the context once, authenticate and store the result in this thread's
	 * security context, open a session, then bind it to the session factory for this thread. The
	 * unbind first removes any earlier holder and ignores the IllegalStateException raised when
	 * none is bound. Last, the thread-local cache is switched on.
	 */
	public void initRepositoryAndLogIn() throws ConfigurationException, FileNotFoundException, IOException,
			LoginException, NoSuchWorkspaceException, RepositoryException {

		 if(applicationContext == null) {
			 applicationContext = getApplicationContext();
		 }

		 ProviderManager provider = (ProviderManager)applicationContext.getBean("authenticationManager");
		 Authentication auth =
				 provider.authenticate(new UsernamePasswordAuthenticationToken(username, password));
		 SecurityContextHolder.getContext().setAuthentication(auth);

		 sessionFactory = (SessionFactory)applicationContext.getBean("sessionFactory");

		 session = sessionFactory.getSession();

		 try {
			 TransactionSynchronizationManager.unbindResource(sessionFactory);
		 } catch (IllegalStateException ise) { } // Ignore error if nothing is bound

		 TransactionSynchronizationManager.bindResource(sessionFactory, sessionFactory.getSessionHolder(session));

		 ThreadLocalCacheProviderFacade.enableCache();
	}


	public ApplicationContext getApplicationContext() throws IOException {

		// Both Catalina properties are set to the parent of the data directory before the context
		// is built, e.g. /opt/tcat-data gives /opt.
		System.setProperty("catalina.base", (new File(repositoryFilesystemPath + "/..")).getCanonicalPath());
		System.setProperty("catalina.home", (new File(repositoryFilesystemPath + "/..")).getCanonicalPath());

		String consoleClasses = (new File(repositoryFilesystemPath+relativePathFromDataToClasses)).getCanonicalPath();

		PropertyConfigurator.configureAndWatch(consoleClasses + "/log4j.properties");

		return new ClassPathXmlApplicationContext(configLocations);

	}

	private SessionFactory sessionFactory;

	/**
	 * Undoes initRepositoryAndLogIn in reverse order: clear the cache, unbind and release the
	 * session, close the context. It must run on the thread that bound the session, since
	 * unbindResource throws IllegalStateException when nothing is bound there.
	 */
	public void shutDownRepository() {

		ThreadLocalCacheProviderFacade.clearCache();
		TransactionSynchronizationManager.unbindResource(sessionFactory);
		SessionFactoryUtils.releaseSession(session, sessionFactory);
		((ConfigurableApplicationContext) applicationContext).close();

	}

	public String[] getConfigLocations() {
		return configLocations;
	}

	/**
	 * Takes effect only if called before the context is first built.
	 */
	public void setConfigLocations(String[] configLocations) {
		this.configLocations = configLocations;
	}

}
