/*
 * Checks that executeShellCommand reads all of the output of seq 100000, some 580 KB and more than
 * a usual pipe buffer holds, without blocking past the timeout.
 */
package com.ge.dspmicro.devicedetail.sysinfo;

import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

public class SystemInfoTest {

	@Test(timeout = 10000)
	public void shellCommandOutputLargerThanThePipeIsRead() throws Exception {
		Assume.assumeTrue(new java.io.File("/bin/sh").exists());
		String output = SystemInfo.executeShellCommand(new SystemInfo.SystemCommand() {
			public ProcessBuilder getProcessBuilder() {
				return new ProcessBuilder("/bin/sh", "-c", "seq 100000");
			}

			public String getCommandString() {
				return "seq 100000";
			}
		});
		// The output is expected without its final newline.
		assertTrue(output.startsWith("1\n2\n") && output.endsWith("\n100000"));
	}
}
