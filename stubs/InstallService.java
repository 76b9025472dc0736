// Stand-in for the install service, the host that loads this project: it plays only the
// post-install step. Arguments: the post-install class name, the bin folder, the properties folder.
import com.sterlingcommerce.woodstock.install.utils.IPostInstall;

import java.util.Properties;

public class InstallService {
	public static void main(String[] args) throws Exception {
		Properties siEnvProps = new Properties();
		siEnvProps.setProperty("BIN_DIR", args[1]);
		siEnvProps.setProperty("PROP_DIR", args[2]);
		IPostInstall script = (IPostInstall) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		script.doPostInstallTasks(siEnvProps, args[1]);
	}
}
