/*
 * Tests the post-install script against a temporary folder holding a bin folder and a properties
 * folder. Each test writes version.txt, an optional properties file and a one-target build file,
 * then calls the script through run() and reads back fpfactorysetup.properties. The tests expect
 * the fix pack and build numbers to be recorded, other keys to be kept, zeros for an unreadable
 * version, and a ServiceInstallException for a missing or blank version file or a failing target.
 */
package prinoro.scripts;

import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FSPostInstallScriptTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File binDir;
	private File propDir;

	/**
	 * The TemporaryFolder rule gives every test fresh, empty folders, so files written by one test
	 * never reach another.
	 */
	@Before
	public void setUp() throws IOException {
		binDir = tmp.newFolder("bin");
		propDir = tmp.newFolder("properties");
	}

	private void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The given body goes inside the resume-fp-datamigration target, so a test can make it echo
	 * its properties, fail, or do nothing.
	 */
	private void writeBuildFile(String targetBody) throws IOException {
		write(new File(binDir, "FSHelper.xml"), "<project><target name=\"resume-fp-datamigration\">"
				+ targetBody + "</target></project>");
	}

	/**
	 * The bin path is passed both as BIN_DIR and as the script folder. Reading the properties
	 * afterwards throws IOException if the script wrote no file.
	 */
	private Properties run() throws ServiceInstallException, IOException {
		Properties env = new Properties();
		env.setProperty("BIN_DIR", binDir.getPath());
		env.setProperty("PROP_DIR", propDir.getPath());
		new FSPostInstallScript().doPostInstallTasks(env, binDir.getPath());
		return readProps(new File(propDir, "fpfactorysetup.properties"));
	}

	private Properties readProps(File file) throws IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	@Test
	public void recordsVersionKeepsOtherKeysAndRunsTarget() throws Exception {
		write(new File(binDir, "version.txt"), "5.2.6.3 (Build 2104)\nsecond line\n");
		write(new File(propDir, "fpfactorysetup.properties"), "OTHER_KEY=kept\nFP_NUMBER=1\n");
		File echoed = new File(tmp.getRoot(), "echoed.properties");
		// The echo writes the properties the build saw into a file, so the test can check what the
		// script handed to Ant.
		writeBuildFile("<echo file=\"" + echoed.getAbsolutePath() + "\">ant.file=${ant.file}\n"
				+ "FORCE_DELETE_RESTART_FILES=${FORCE_DELETE_RESTART_FILES}\n</echo>");

		Properties props = run();

		assertEquals("3", props.getProperty("FP_NUMBER"));
		assertEquals("2104", props.getProperty("FP_BUILD_NUMBER"));
		assertEquals("kept", props.getProperty("OTHER_KEY"));
		Properties given = readProps(echoed);
		assertEquals("true", given.getProperty("FORCE_DELETE_RESTART_FILES"));
		assertEquals(new File(binDir, "FSHelper.xml").getAbsolutePath(), given.getProperty("ant.file"));
	}

	@Test
	public void unparseableVersionCreatesFileWithZeros() throws Exception {
		// "5.2.6" has no fourth part and the build has no parentheses, so both values are expected
		// as 0, in a new file with only these two keys.
		write(new File(binDir, "version.txt"), "5.2.6 Build 2104\n");
		writeBuildFile("");

		Properties props = run();

		assertEquals("0", props.getProperty("FP_NUMBER"));
		assertEquals("0", props.getProperty("FP_BUILD_NUMBER"));
		assertEquals(2, props.size());
	}

	@Test
	public void missingOrBlankVersionFileAndFailingTargetFail() throws Exception {
		// The failing target stays for all three runs. The first two must fail before any
		// properties file is written; the third must record 4 and 2200 before the target fails.
		writeBuildFile("<fail message=\"migration failed\"/>");
		assertFails("Could not find the version text file");
		// A blank first line counts as empty even though a valid version follows it.
		write(new File(binDir, "version.txt"), "  \n5.2.6.3 (Build 2104)\n");
		assertFails("Found empty version text file");
		assertFalse(new File(propDir, "fpfactorysetup.properties").exists());

		write(new File(binDir, "version.txt"), "5.2.6.4 (Build 2200)\n");
		assertFails("FP Factory Setup threw an exception.");
		Properties props = readProps(new File(propDir, "fpfactorysetup.properties"));
		assertEquals("4", props.getProperty("FP_NUMBER"));
		assertEquals("2200", props.getProperty("FP_BUILD_NUMBER"));
	}

	/**
	 * Only ServiceInstallException is caught, so the AssertionError from fail() still ends the
	 * test. A prefix match allows detail after the message.
	 */
	private void assertFails(String message) throws IOException {
		try {
			run();
			fail("expected ServiceInstallException: " + message);
		} catch (ServiceInstallException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
