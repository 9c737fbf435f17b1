package repository;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import portability.PortabilitySubscriptionRepository;
import rate.RateRepository;
import rateplan.DestinationRatePlanRepository;
import rateplan.RatePlanRepository;

/**
 * Every class that implements repository.Repository loads through its getInstance() against the
 * schema of db/schema.sql (loaded into the database of config/database.properties) without a
 * SQL error: no ERROR/FATAL event and no event carrying an SQLException may be logged.
 * The repositories registered with addRepository(r, false) load lazily, so their reload(true)
 * and their lazy loaders are called too; every repository is then reloaded with reload(false),
 * the path RepositoryManager takes when vbSequencer says that the table changed.
 */
public class RepositorySchemaTest {

	// the 58 classes that implement repository.Repository in the first commit; the test also finds the
	// ones added since (every class of the build that implements it)
	static final String[] REPOSITORIES = {
		"callroute.PortabilityRouteRepository",
		"callroute.PrefixBasedRouteReposity",
		"callroute.PrefixTranslationRepository",
		"callroute.RandomCallerIDRepository",
		"callroute.RouteLCRRepository",
		"callroute.RoutePercentageRepository",
		"callroute.RouteQualityRepository",
		"callroute.RouteRepository",
		"callroute.StopFailOverCodesRepository",
		"callroute.TimeBasedRouteRepository",
		"client.CallerIDRepository",
		"client.CallingIDRepository",
		"client.ClientBalanceRepository",
		"client.ClientKeyRepository",
		"client.ClientMultiRatePlanRepository",
		"client.ClientRepository",
		"clientpackage.ClientPackageNumberRepository",
		"clientpackage.ClientPackageRepository",
		"clientpackage.MinutePackageAllowedCodeRepository",
		"clientpackage.PackageGroupRepository",
		"clientpackage.PackageRepository",
		"clientpackage.PackageVendorRepository",
		"clientpackage.VendorSpecificUserInfoRepository",
		"destination.DestinationRepository",
		"did.DIDCallingCardRepository",
		"did.DIDRateRepository",
		"did.DIDRepository",
		"did.OutgoingDIDClientRepository",
		"did.OutgoingDIDRepository",
		"elvovio.SpeedDialRepository",
		"fnf.FNFRepository",
		"forward.ForwardRepository",
		"gateway.ClientGatewayCategoryRepository",
		"gateway.GatewayRepository",
		"gateway.NonMediaProxyIPRepository",
		"ivr.CodecPriorityRepository",
		"ivr.IVRCurrencyRepository",
		"ivr.IVRLanguageRepository",
		"partition.PartitionRepository",
		"pin.AccessNumberPinBatchRepository",
		"pin.GatewayPinBatchRepository",
		"pin.PinBatchRepository",
		"pin.PinRepository",
		"portability.CadupRepository",
		"portability.PortabilityCountryCodeRepository",
		"portability.PortabilitySubscriptionRepository",
		"presence.BuddyListRepository",
		"presence.ProfilePictureRepository",
		"presence.PushNotificationRepository",
		"rate.RateRepository",
		"rate.SlottedRateRepository",
		"rateplan.DestinationRatePlanRepository",
		"rateplan.FNFDestinationRatePlanRepository",
		"rateplan.RatePlanRepository",
		"security.BlackAndWhiteListIpRepository",
		"signup.SignupInfoRepository",
		"voicemail.MailboxRepository",
		"voicemail.VoiceMailRepository",
	};

	// registered with addRepository(this, false): nothing is loaded until reload(true) or a lazy loader
	static final String[] LAZY_REPOSITORIES = {
		"portability.PortabilitySubscriptionRepository",
		"rate.RateRepository",
		"rateplan.DestinationRatePlanRepository",
		"rateplan.RatePlanRepository",
	};

	/**
	 * Appended from whichever thread logs. collect and assertNoProblem lock it while copying and
	 * clearing.
	 */
	static final List<String> problems = Collections.synchronizedList(new ArrayList<String>());

	static final AppenderSkeleton recorder = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			Throwable thrown = event.getThrowableInformation() == null ? null : event.getThrowableInformation().getThrowable();
			// Either ERROR or worse from any logger, or an event at any level whose cause chain
			// holds an SQLException.
			if (event.getLevel().isGreaterOrEqual(Level.ERROR) || isSQLProblem(thrown)) {
				problems.add(event.getLevel() + " " + event.getLoggerName() + ": " + event.getRenderedMessage()
						+ (thrown == null ? "" : " / " + thrown));
			}
		}

		public boolean requiresLayout() {
			return false;
		}

		public void close() {
		}
	};

	/**
	 * Walks the whole cause chain, so an SQLException wrapped in another exception still counts. A
	 * null gives false.
	 */
	static boolean isSQLProblem(Throwable thrown) {
		for (Throwable t = thrown; t != null; t = t.getCause()) {
			if (t instanceof SQLException) {
				return true;
			}
		}
		return false;
	}

	@BeforeAll
	static void attachRecorder() {
		// -Ditelswitch.dbconfig=<file> checks another database than config/database.properties
		databasemanager.DatabaseManager.configFile = System.getProperty("itelswitch.dbconfig", databasemanager.DatabaseManager.configFile);
		Logger.getRootLogger().addAppender(recorder);
	}

	@AfterAll
	static void detachRecorder() {
		Logger.getRootLogger().removeAppender(recorder);
	}

	// the static no-argument method that returns the singleton (getInstance, or getInstanceOf for RouteQualityRepository)
	static Repository instanceOf(Class<?> type) throws Exception {
		// Only until that class can be loaded; after that the normal getInstance path is taken.
		if (type.getName().equals("signup.SignupInfoRepository") && !exists("elrovex.ITelSwitchPinGeneratorImplementation")) {
			return signupInfoRepositoryWithoutPinGenerator(type);
		}
		// getMethods also covers inherited public methods. The return type must be exactly the
		// class, and the prefix also matches getInstanceOf.
		for (Method method : type.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
					&& method.getReturnType() == type && method.getName().startsWith("getInstance")) {
				return (Repository) method.invoke(null);
			}
		}
		throw new AssertionError(type.getName() + " has no getInstance()");
	}

	// the classes of the main build (the folder of repository.Repository) that implement Repository
	static TreeSet<String> repositoryClasses() throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		// If this location is a jar rather than a folder, listFiles gives null, the set stays
		// empty, and the REPOSITORIES check fails.
		File root = new File(Repository.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		addRepositoryClasses(root, "", names);
		return names;
	}

	static void addRepositoryClasses(File dir, String pkg, TreeSet<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				addRepositoryClasses(file, pkg + name + ".", names);
			} else if (name.endsWith(".class") && name.indexOf('$') < 0) {
				String className = pkg + name.substring(0, name.length() - ".class".length());
				try {
					// initialize=false loads the class without running its static initializers, so
					// scanning starts no singleton.
					Class<?> type = Class.forName(className, false, RepositorySchemaTest.class.getClassLoader());
					if (Repository.class.isAssignableFrom(type) && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
						names.add(className);
					}
				} catch (Throwable e) {
					// not loadable without its dependencies: not a repository of the build
				}
			}
		}
	}

	static boolean exists(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/*
	 * The constructor of SignupInfoRepository calls PinGenerator.getInstance(), which retries for ever
	 * until elrovex.ITelSwitchPinGeneratorImplementation can be loaded. Until that class exists, the
	 * repository is made without its constructor (its maps set as the constructor sets them, no
	 * PinGenerator: it is only used for rows of vbSignupInfo) and its own loading methods are called.
	 */
	static Repository signupInfoRepositoryWithoutPinGenerator(Class<?> type) throws Exception {
		// allocateInstance makes the object without running any constructor, so every field stays
		// null until set below.
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Object repository = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
		for (String name : new String[] { "signupInfoMapByOperatorCode", "singupInfByID", "blockedCountryMap" }) {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(repository, new HashMap<Object, Object>());
		}
		Method readBlockedCountryList = type.getDeclaredMethod("readBlockedCountryList");
		readBlockedCountryList.setAccessible(true);
		// Called before reload(true), as done on this path.
		readBlockedCountryList.invoke(repository);
		((Repository) repository).reload(true);
		return (Repository) repository;
	}

	static void assertNoProblem(String step) {
		List<String> seen;
		// Copied and cleared under one lock, so an event logged meanwhile lands in this step or
		// the next, never in neither.
		synchronized (problems) {
			seen = new ArrayList<String>(problems);
			problems.clear();
		}
		assertTrue(seen.isEmpty(), step + " logged: " + String.join("\n", seen));
	}

	@Test
	public void everyRepositoryLoadsWithoutSQLError() throws Exception {
		List<String> failed = new ArrayList<String>();
		List<Repository> loaded = new ArrayList<Repository>();
		TreeSet<String> names = repositoryClasses();
		// A listed class that has vanished or no longer implements Repository fails here. Classes
		// added since are tested through names.
		for (String name : REPOSITORIES) {
			assertTrue(names.contains(name), name + " is not found as a Repository of the build");
		}
		// TreeSet order makes the load order the same on every run.
		for (String name : names) {
			Repository repository = instanceOf(Class.forName(name));
			assertNotNull(repository, name);
			loaded.add(repository);
			collect(failed, name + ".getInstance()");
		}
		for (String name : LAZY_REPOSITORIES) {
			instanceOf(Class.forName(name)).reload(true);
			collect(failed, name + ".reload(true)");
		}
		// the lazy loaders of the addRepository(r, false) repositories
		RateRepository.getInstance().loadListCallRate("1,2");
		collect(failed, "RateRepository.loadListCallRate");
		RatePlanRepository.getInstance().loadSingleRatePlan(1L);
		collect(failed, "RatePlanRepository.loadSingleRatePlan");
		DestinationRatePlanRepository.getInstance().loadSingleDestinationRatePlan(1L);
		collect(failed, "DestinationRatePlanRepository.loadSingleDestinationRatePlan");
		PortabilitySubscriptionRepository.getInstance().loadPhonePrefixFromDb("8801700000000");
		collect(failed, "PortabilitySubscriptionRepository.loadPhonePrefixFromDb");
		// the incremental reload that RepositoryManager runs when a table changed
		for (Repository repository : loaded) {
			repository.reload(false);
			collect(failed, repository.getClass().getName() + ".reload(false)");
		}
		// Failures are gathered across every step, so one run lists them all instead of stopping
		// at the first.
		assertTrue(failed.isEmpty(), String.join("\n", failed));
		// Catches anything logged after the last collect.
		assertNoProblem("the repositories");
	}

	/**
	 * Moves the recorded problems into failed, each tagged with its step, and clears the list.
	 */
	static void collect(List<String> failed, String step) {
		synchronized (problems) {
			for (String problem : problems) {
				failed.add(step + ": " + problem);
			}
			problems.clear();
		}
	}
}
