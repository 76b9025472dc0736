/*
 * Reads the first line of version.txt in the bin directory, takes the fix pack number and build
 * number from it, and merges them into fpfactorysetup.properties in the property directory. It
 * then runs the resume-fp-datamigration target of FSHelper.xml through AntDeployer.
 * doPostInstallTasks calls these steps in a fixed order, and any failure is raised as
 * ServiceInstallException. Because the properties file is written before Ant runs, a failed Ant
 * run still leaves the new numbers on disk for the restart described in the start banner.
 */
package prinoro.scripts;

import com.sterlingcommerce.woodstock.install.deployer.AntDeployer;
import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;
import com.sterlingcommerce.woodstock.install.utils.IPostInstall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FSPostInstallScript implements IPostInstall {
	private static final String BIN_DIR = "BIN_DIR";
	private static final String PROP_DIR = "PROP_DIR";
	private static final String ANT_SCRIPT_NAME = "FSHelper.xml";
	private static final String VERSION_TXT_FILE = "version.txt";
	private static final String ANT_SCRIPT_TARGET_NAME = "resume-fp-datamigration";
	private static final String HF_FACTORYSETUP_PROPERTIES = "fpfactorysetup.properties";
	private static final String CURR_HF = "FP_NUMBER";
	private static final String CURR_HF_BUILD = "FP_BUILD_NUMBER";
	private static Pattern FP_VERSION_TXT_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.(\\d+)\\s*\\(\\s*Build\\s+(\\d+)\\s*\\).*");

	@Override
	public void doPostInstallTasks(final Properties siEnvProps,
			final String patchScriptDir) throws ServiceInstallException {
		// BIN_DIR and PROP_DIR must both be set in siEnvProps, because new File(null) throws
		// NullPointerException before any ServiceInstallException could be raised.
		File binDir = new File(siEnvProps.getProperty(BIN_DIR));
		String versionInfo = readVersionFile(binDir);
		persistVersionInfo(versionInfo, new File(siEnvProps.getProperty(PROP_DIR)));
		logStartMessage(binDir);
		callExternalDatamigrationTask(binDir);
		logEndMessage();
	}

	/**
	 * Returns only the first line, untrimmed. A missing file, a path that is a directory, or a
	 * blank first line all throw, so callers always get non-blank text.
	 */
	private String readVersionFile(final File binDir) throws ServiceInstallException {
		System.out.println("Reading file:" + binDir + File.separator + VERSION_TXT_FILE );
		File versionFile = new File(binDir.getPath() + File.separator + VERSION_TXT_FILE);
		if (versionFile.exists() && !versionFile.isDirectory()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(versionFile));
				String line = reader.readLine();
				System.out.println("Found following version infomation:" + line);
				if (line == null || line.trim().length() == 0) {
					throw new ServiceInstallException("Found empty version text file:" + versionFile);
				}
				return line;
			} catch (IOException e) {
				e.printStackTrace();
				throw new ServiceInstallException(" Error reading version text file:" + versionFile, e);
			} finally {
				// A failure while closing is ignored, because the line has already been read and
				// returned by this point.
				try {
					if (reader != null) 
						reader.close();
				} catch (IOException ex) {
					;//we fail silenty
				}
			}

		} else {
			throw new ServiceInstallException("Could not find the version text file:" + versionFile);
		}
	}

	/**
	 * The build file is resolved against binDir, and ant.file is passed as its absolute path. Any
	 * exception from the Ant run, checked or not, is wrapped, so the end banner is printed only
	 * after a successful deploy.
	 */
	private void callExternalDatamigrationTask(final File binDir) throws ServiceInstallException {
		System.out.println("Calling ant file: " + ANT_SCRIPT_NAME + " in directroy " + binDir);
		File buildFile = new File(binDir.getPath() + File.separator + ANT_SCRIPT_NAME);

		try {
			Map<String,String> userPropMap = new HashMap<String,String>();
			userPropMap.put("ant.file", buildFile.getAbsolutePath());
			// Passed as a user property to the Ant target.
			userPropMap.put("FORCE_DELETE_RESTART_FILES", "true");

			AntDeployer antDeployer = new AntDeployer();
			antDeployer.setTargetName(ANT_SCRIPT_TARGET_NAME);
			antDeployer.setUserProps(userPropMap);

			antDeployer.deploy(buildFile.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceInstallException("FP Factory Setup threw an exception.", e);
		}
	}

	private void logStartMessage(final File binDir) {
		System.out.println();
		System.out.println("** FP FILE-SYSTEM INSTALLATION COMPLETED. STARTING FP FACTORYSETUP INSTALL NOW *****");
		System.out.println("*");
		System.out.println("* If FP FACTORYSETUP installation fails beyond this point,");
		System.out.println("* you can restart it from the external ant script,");
		System.out.println("* " + ANT_SCRIPT_NAME + " in the directory " + binDir);
		System.out.println("* without running the InstallService again.");
		System.out.println("*");
		System.out.println("************************************************************************************");
		System.out.println();
	}

	private void logEndMessage() {
		System.out.println();
		System.out.println("******************* FP FACTORYSETUP INSTALLATION COMPLETED SUCCESFULLY! *************");
		System.out.println();
	}

	private void persistVersionInfo(final String versionInfo, final File propDir) throws ServiceInstallException {
		System.out.println("Version info:" + versionInfo);
		Properties hfFactorySetupProps = new Properties();
		loadHFFactorysetupProps(propDir, hfFactorySetupProps);
		System.out.println("FP factory setup property file:" + hfFactorySetupProps);

		// These defaults of "0" are written when the version line does not match the pattern, so
		// the properties file is still updated and the install carries on after the warning.
		String currentHF = "0";
		String currentHFBuild = "0";
		Matcher m = getFPVersionTxtMatcher(versionInfo);
		if (m == null) {
			System.out.println("[WARNING]: Could not read FP number/ Build number for version info:" + versionInfo);
		} else {
			currentHF = m.group(1);
			currentHFBuild = m.group(2);
			System.out.println("Found FP #:" + currentHF);
			System.out.println("Found Build #:" + currentHFBuild);
		}

		// setProperty replaces only these two keys. Any other keys loaded from the existing file
		// are kept and written back.
		hfFactorySetupProps.setProperty(CURR_HF, currentHF);
		hfFactorySetupProps.setProperty(CURR_HF_BUILD, currentHFBuild);

		storeHFFactorysetupProps(propDir, hfFactorySetupProps);
	}

	/**
	 * Returns null for blank input or a non-matching line. A non-null result has already matched,
	 * so group(1) and group(2) can be read at once.
	 */
	private Matcher getFPVersionTxtMatcher(String versionInfo) {
		if (versionInfo == null || versionInfo.trim().length() == 0) 
			return null;

		Matcher matcher = FP_VERSION_TXT_PATTERN.matcher(versionInfo.trim());
		if (matcher != null && matcher.matches()) {
			return matcher;
		} else {
			return null;
		}
	}

	private void loadHFFactorysetupProps(final File propDir,
			Properties hfFactorySetupProps) throws ServiceInstallException {
		FileInputStream hfPropStream = null;
		try {
			File hfFactoryPropFile = new File(propDir.getPath() + File.separator + HF_FACTORYSETUP_PROPERTIES);
			// A missing file is not an error. The Properties object stays empty, and
			// storeHFFactorysetupProps later creates the file.
			if (hfFactoryPropFile.exists() && !hfFactoryPropFile.isDirectory()) {
				System.out.println("Reading FP Factory setup file: " + hfFactoryPropFile);
				hfPropStream = new FileInputStream(hfFactoryPropFile);
				hfFactorySetupProps.load(hfPropStream);
			} else {
				System.out.println("Did not find an existing FP factory setup properties file:" + HF_FACTORYSETUP_PROPERTIES);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceInstallException(e);
		} finally {
			try {
				if (hfPropStream != null)
					hfPropStream.close();
			} catch (IOException ex2) {
				; //we fail silently
			}
		}
	}

	private void storeHFFactorysetupProps(final File propDir, final Properties hfFactorySetupProps)
			throws ServiceInstallException {
		File hfFactorysetupFile = new File(propDir.getPath() + File.separator + HF_FACTORYSETUP_PROPERTIES);
		System.out.println("Persisting the properties in FP factory setup file: " + hfFactorysetupFile );
		System.out.println("Properties to be persisted: " + hfFactorySetupProps );
		FileOutputStream out = null;
		try {
			// FileOutputStream truncates the existing file, which is safe here only because every
			// loaded key is already held in hfFactorySetupProps.
			out = new FileOutputStream(hfFactorysetupFile);
			// A null comment makes store write only its date header line before the entries.
			hfFactorySetupProps.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceInstallException("Error persisting properties into " + HF_FACTORYSETUP_PROPERTIES, e);
		} finally {
			try {
				if  (out != null)
					out.close();
			} catch (IOException e) {
				;
			}
		}
	}
}
