/*
 * Adds, replaces or removes a launcher argument in the "eclipse.exitdata" system property, a
 * newline-separated command line the Eclipse launcher uses on restart. If that property already
 * exists it is edited in place. Otherwise it is rebuilt from eclipse.vm, eclipse.vmargs and
 * eclipse.commands with the change applied. On Windows some arguments are instead sent to
 * Utils.updateConfigIni, and exitdata is left unchanged. Two private helpers append text or a
 * flattened stack trace to command.log in the configuration location.
 */
package org.talend.license.gui.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.talend.configurator.common.utils.LogUtil;
import org.talend.configurator.common.utils.Utils;

public class EclipseCommandLine {

	static final String PROP_VM = "eclipse.vm"; //$NON-NLS-1$
	static final String PROP_VMARGS = "eclipse.vmargs"; //$NON-NLS-1$
	static final String PROP_COMMANDS = "eclipse.commands"; //$NON-NLS-1$
	static final String CMD_VMARGS = "-vmargs"; //$NON-NLS-1$

	static final String NEW_LINE = "\n";//$NON-NLS-1$

    public static final String CLEAN = "-clean"; //$NON-NLS-1$

    public static final String TALEND_PROJECT_TYPE_COMMAND = "-talendProjectType"; //$NON-NLS-1$

    public static final String TALEND_RELOAD_COMMAND = "-talendReload"; //$NON-NLS-1$

    public static final String TALEND_DISABLE_LOGINDIALOG_COMMAND = "--disableLoginDialog"; //$NON-NLS-1$

    public static final String TALEND_DISABLE_UPDATE_DIALOG_COMMAND = "--disableUpdateDialog"; //$NON-NLS-1$

    public static final String TALEND_DISABLE_EXTERNAL_MODULE_INSTALL_DIALOG_COMMAND = "--disableExternalModuleInstallDialog"; //$NON-NLS-1$

    public static final String TALEND_NOSPLASH_COMMAND = "-nosplash"; //$NON-NLS-1$

    public static final String TALEND_SHOW_JOB_COMMAND = "--showJob"; //$NON-NLS-1$

    public static final String TALEND_SHOW_JOB_TYPE_COMMAND = "--showJobType"; //$NON-NLS-1$


    /**
     * Treats the command as one that carries a value line (isOption false).
     */
    public static void updateOrCreateExitDataPropertyWithCommand(String command, String value, boolean delete) {
        updateOrCreateExitDataPropertyWithCommand(command, value, delete, false);
    }

	public static void updateOrCreateExitDataPropertyWithCommand(String command, String value, boolean delete,
			boolean isOption) {
		// Null and empty values both count as "no value", so only the command line itself is
		// written, never an empty value line.
		boolean isValueNull = false;
		if (value == null || "".equals(value)) { //$NON-NLS-1$
			isValueNull = true;
		}

        try {
            // The condition holds only on Windows, for arguments Utils recognises, outside the
            // powered-by build. In that case the config ini is updated and the method returns
            // without touching exitdata. If the check throws, the error is logged and the exitdata
            // path runs.
            if (Utils.isWindows() && Utils.containsTalendArg(command)) {
                if (!Utils.isPoweredByTalend()) { // on standard product
                    Utils.updateConfigIni(command, value, delete);
                    return;
                }
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }

		StringBuffer result = new StringBuffer(512);
		// If the exitdata property already set, it is not necessary to recompute the command
		String currentProperty = System.getProperty("eclipse.exitdata");//$NON-NLS-1$
		// The value form matches the command, whitespace, the rest of the next line and one
		// trailing whitespace. For "-talendReload\ntrue\n" the whole text matches, so a
		// replacement with value false gives "-talendReload\nfalse\n". The option form ("\s+")
		// matches only the command and the whitespace after it.
		String patternStr = "\\s+.+\\s"; //$NON-NLS-1$
		if (isOption) {
			patternStr = "\\s+"; //$NON-NLS-1$
		}
		if (currentProperty != null) {
			// The command is compiled as a regex without quoting, so any metacharacters in it act
			// as regex syntax.
			Pattern commandPattern = Pattern.compile(command + patternStr);
			Matcher restartMatcher = commandPattern.matcher(currentProperty);
			if (delete) {
				if (restartMatcher.find()) {
					currentProperty = restartMatcher.replaceAll(""); //$NON-NLS-1$
				}
			} else {
				if (restartMatcher.find()) {
					// An option that is already present needs no change, so only value commands
					// are rewritten here.
					if (!isOption) {
						currentProperty = restartMatcher
								.replaceAll(Matcher.quoteReplacement(command + NEW_LINE + (isValueNull ? "" : value + NEW_LINE))); //$NON-NLS-1$
					}
				} else {
					// A new argument is inserted before -vmargs because the launcher passes
					// everything after -vmargs to the VM. Without -vmargs it is appended at the
					// end.
					int indexOfVmArgs = currentProperty.indexOf(CMD_VMARGS);
					if (indexOfVmArgs >= 0) {
						currentProperty = currentProperty.substring(0, indexOfVmArgs) + command + NEW_LINE
								+ (isValueNull ? "" : value + NEW_LINE) + currentProperty.substring(indexOfVmArgs); //$NON-NLS-1$
					} else {
						currentProperty = currentProperty + command + NEW_LINE + (isValueNull ? "" : value + NEW_LINE); //$NON-NLS-1$
					}
				}
			}
			result.append(currentProperty);
		}else {

			String property = System.getProperty(PROP_VM);
			result.append(property);
			result.append( NEW_LINE );
			String vmargs = System.getProperty(PROP_VMARGS);
			if( vmargs != null ){
				result.append( vmargs );
			}

			property = System.getProperty(PROP_COMMANDS);
			// If the commands property not set at the startup, or not set yet : the command never be set.
			if( property == null ) {
				// With a null value and no commands property, nothing is added. An empty value
				// still adds the bare command.
				if(value!=null) {
					result.append(command);
					result.append( NEW_LINE );
					if(!isValueNull) {
						result.append(value);
						result.append( NEW_LINE );
					}
				}
			}else {
				// if restart command is in the startup of the commands property :
				//  we need to remove them firstly and recalculate.
				Pattern commandPattern = Pattern.compile(command + patternStr);
				Matcher restartMatcher = commandPattern.matcher(property);
				if (delete) {
					if (restartMatcher.find()) {
						// Removal here leaves a newline, unlike the exitdata branch, which
						// replaces with an empty string.
						property = restartMatcher.replaceAll(NEW_LINE);// Add the "\n" to avoid two commands on one line
					}
				} else {
					if (restartMatcher.find()) {
						if (!isOption) {
							property = restartMatcher
								.replaceAll(Matcher.quoteReplacement(command + NEW_LINE + (isValueNull ? "" : value + NEW_LINE))); //$NON-NLS-1$
						}
					} else {
						// The new argument goes before the existing commands, since the result is
						// appended after it.
						result.append(command);
						result.append( NEW_LINE );
						if(!isValueNull) {
							result.append(value);
							result.append( NEW_LINE );
						}
					}
				}
				result.append(property);
			}

			// The rebuilt line ends with -vmargs and the VM arguments when eclipse.vmargs is set.
			if( vmargs != null ) {
				result.append(CMD_VMARGS);
				result.append( NEW_LINE );
				result.append( vmargs );

			}
		}
		// The result is written back even when nothing matched, so the property always ends up
		// set.
		System.setProperty("eclipse.exitdata", result.toString());//$NON-NLS-1$
	}

    private static void log(String msg) {
        // Writes to command.log in the configuration scope location with CREATE and APPEND, so
        // entries build up across calls.
        Path p = Paths.get(ConfigurationScope.INSTANCE.getLocation().toFile().getAbsolutePath(), "command.log"); //$NON-NLS-1$
        try {
            Files.write(p, msg.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LogUtil.log(e);
        }
    }

    /**
     * Each frame is written as file, method, line with no separator between frames, and the
     * exception message is not included.
     */
    private static void log(Exception e) {
        StringBuffer sb = new StringBuffer();
        for (StackTraceElement se : e.getStackTrace()) {
            sb.append(se.getFileName());
            sb.append(","); //$NON-NLS-1$
            sb.append(se.getMethodName());
            sb.append(","); //$NON-NLS-1$
            sb.append(se.getLineNumber());
        }
        log(sb.toString());
    }
}
