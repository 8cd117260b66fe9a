/*
 * Inside a Robolectric test, reads the file named by the calls system property line by line,
 * skipping blank and # lines and echoing the rest. Each line is run on one Host, so plugins keep
 * their state from line to line, and the Appliance is stopped even if a call throws.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import appliance.Appliance;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host: with the appliance stand-in running, it runs the calls file given as -Dcalls=FILE.
 * Each line is "<Plugin> <action> <JSON args array>", or "wait <seconds>"; every result is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Appliance appliance = new Appliance();
		Host host = new Host();
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
				// The limit of 3 keeps the JSON args, spaces included, whole in call[2]; a line
				// with no args gets "[]".
				String[] call = line.split(" ", 3);
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				if (call[0].equals("wait")) {
					host.pass(Long.parseLong(call[1]) * 1000);
				} else {
					host.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
				}
			}
		} finally {
			appliance.stop();
		}
	}
}
