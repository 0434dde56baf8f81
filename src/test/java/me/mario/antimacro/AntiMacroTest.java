/*
 * Drives the AntiMacro plug-in end to end: each test types console lines into a Server that loads
 * target/classes, rooted in a fresh JUnit temp directory, and checks the lines printed back. run
 * starts that server lazily on first use, so a test can first write files under plugins/AntiMacro
 * through file and have them read when the plug-in is enabled. Setting server to null makes the
 * next run build a new Server on the same directory, which is how tests check what survives a
 * restart. A bare "tick" line runs 20 ticks, so each one is one second of clicks.
 */
package me.mario.antimacro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in from target/classes in the stand-in server, through console lines. */
class AntiMacroTest {

	/**
	 * Alex is op, and Player.hasPermission grants an op every permission, so Alex gets the
	 * notifications and may use every /cps form.
	 */
	static final String JOIN = "join Steve\njoin Alex\nop Alex";
	/**
	 * The method call binds before +, so JOIN runs once, followed by five rounds of 25 left clicks
	 * and a one-second tick; the tests expect the fifth flag to ban Steve under the default
	 * config.
	 */
	static final String BAN = JOIN + "\nclick Steve LEFT_CLICK_AIR 25\ntick".repeat(5);
	/**
	 * Server.print adds a whole message as one entry, newline included, so KICKED + "30m" matches
	 * a single printed line.
	 */
	static final String KICKED = "Steve was kicked: You have been banned for using macros.\nTime Remaining: ";
	static final String REFUSED = "Steve could not join: You have been banned for using macros.\nTime Remaining: ";
	/**
	 * With 5 left and 3 right clicks in one second and 6 left in another, these fit averages over
	 * seconds that had clicks, rounded down: LCPS (5+6)/2 gives 5 and RCPS 3/1 gives 3.
	 */
	static final List<String> FIGURES = List.of("[Alex] Average RCPS: 3", "[Alex] Average LCPS: 5", "[Alex] Highest RCPS: 3", "[Alex] Highest LCPS: 6");

	/**
	 * JUnit makes a new directory for each test, so no config or player data carries over between
	 * tests.
	 */
	@TempDir
	File dir;
	Server server;

	/** Starts the server on dir at the first call, then runs the lines and returns what they printed. */
	List<String> run(String... lines) throws Exception {
		// Each new Server loads the plug-in through its own child-first Loader, so a restarted
		// server starts with fresh static fields.
		if (server == null) server = new Server(dir, new File("target/classes").toURI().toURL());
		List<String> printed = new ArrayList<>();
		// Joining and then splitting lets callers mix multi-line constants such as JOIN with
		// single lines. With no lines, split still yields one empty string, which the server
		// answers as an unknown command.
		for (String line : String.join("\n", lines).split("\n")) printed.addAll(server.run(line));
		return printed;
	}

	Path file(String name) throws Exception {
		// The data folder is named by plugin.yml's name. Creating the parents lets a test write a
		// file before any server exists.
		Path path = dir.toPath().resolve("plugins/AntiMacro/" + name);
		Files.createDirectories(path.getParent());
		return path;
	}

	@Test
	void enableWritesTheDefaultsAndUsesAnEditedConfig() throws Exception {
		// The output is ignored; this call only enables the plug-in so that it writes its
		// defaults.
		run();
		assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(file("config.yml")));
		assertTrue(Files.isDirectory(file("data")));
		server = null;
		// Only one key is given; the other keys fall back to the jar's config.yml, which getConfig
		// sets as defaults.
		Files.writeString(file("config.yml"), "leftClicksWarning: 3\n");
		assertEquals(List.of("[Alex] Steve may be using macros! LCPS: 3"), run(JOIN, "click Steve LEFT_CLICK_AIR 3", "tick"));
	}

	@Test
	void clicksAtTheWarningAreReportedToStaffEachSecond() throws Exception {
		// Alex is not op here, so the single notification permission is what lets Alex see
		// warnings.
		run("join Steve", "join Alex", "perm Alex antimacro.receivenotifications", "click Steve LEFT_CLICK_AIR 10",
				"click Steve LEFT_CLICK_BLOCK 10", "click Steve RIGHT_CLICK_AIR 10", "click Steve RIGHT_CLICK_BLOCK 9");
		// AIR and BLOCK clicks add up: LCPS 10+10=20 is reported, while RCPS 10+9=19 is not.
		assertEquals(List.of("[Alex] Steve may be using macros! LCPS: 20"), run("tick"));
		// Only 21 is shown, not 40, so the count starts afresh each second.
		assertEquals(List.of("[Alex] Steve may be using macros! RCPS: 21"), run("click Steve RIGHT_CLICK_AIR 21", "tick"));
		// With the bypass permission, even 25 clicks in a second print nothing.
		assertEquals(List.of(), run("perm Steve antimacro.bypass", "click Steve LEFT_CLICK_AIR 25", "tick"));
	}

	@Test
	void cpsShowsOwnAveragesOfSecondsWithClicksAndPeaks() throws Exception {
		String error = "[Steve] Error while loading Average CPS: / by zero";
		assertEquals(List.of(error, "[Steve] Average RCPS: 0", error, "[Steve] Average LCPS: 0", "[Steve] Highest RCPS: 0",
				"[Steve] Highest LCPS: 0"), run("join Steve", "perm Steve antimacro.view", "Steve /cps"));
		// The empty middle second leaves the averages unchanged, as they only count seconds with
		// clicks.
		run("click Steve LEFT_CLICK_AIR 5", "click Steve RIGHT_CLICK_AIR 3", "tick", "tick", "click Steve LEFT_CLICK_AIR 6", "tick");
		assertEquals(FIGURES, run("Steve /cps").stream().map(line -> line.replace("Steve", "Alex")).toList());
		// Bob is neither op nor holds antimacro.view, so /cps prints nothing at all.
		assertEquals(List.of(), run("join Bob", "Bob /cps"));
	}

	@Test
	void cpsShowsAnotherPlayersFigures() throws Exception {
		run(JOIN, "click Steve LEFT_CLICK_AIR 5", "click Steve RIGHT_CLICK_AIR 3", "tick", "click Steve LEFT_CLICK_AIR 6", "tick");
		assertEquals(FIGURES, run("Alex /cps Steve"));
		assertEquals(List.of("[Alex] PLAYER DOES NOT EXIST"), run("Alex /cps Nobody"));
	}

	@Test
	void cpsFlagsShowsAPlayersFlags() throws Exception {
		// Alex joins after the flag was raised and still sees it, so flags are stored per player
		// rather than sent only to staff who were online.
		run("join Steve", "click Steve LEFT_CLICK_AIR 25", "tick", "join Alex", "op Alex");
		assertEquals(List.of("[Alex] Steve's flags are: 1"), run("Alex /cps flags Steve"));
		run("join Bob", "op Bob", "click Steve LEFT_CLICK_AIR 25", "tick");
		assertEquals(List.of("[Alex] Steve's flags are: 2"), run("Alex /cps flags Steve"));
		assertEquals(List.of("[Alex] PLAYER DOES NOT EXIST"), run("Alex /cps flags Nobody"));
	}

	@Test
	void flagsReachingTheLimitBanForTheConfiguredMinutes() throws Exception {
		// The expected texts fit remaining time shown in whole minutes, rounded down: 30m at the
		// kick, 29m a moment later.
		assertTrue(run(BAN).contains(KICKED + "30m"));
		assertEquals(List.of(REFUSED + "29m"), run("join Steve"));
		// An op is let in despite the ban.
		assertEquals(List.of(), run("op Steve", "join Steve"));
	}

	@Test
	void withBanAfterFlagsFalseNobodyIsBanned() throws Exception {
		Files.writeString(file("config.yml"), "banAfterFlags: false\n");
		// JOIN prints nothing, so the five lines are one warning per second and there is no kick
		// line.
		assertEquals(5, run(BAN).size());
		assertEquals(List.of("[Alex] Steve's flags are: 5"), run("Alex /cps flags Steve"));
	}

	@Test
	void aBanForeverHoldsUntilUnbanned() throws Exception {
		Files.writeString(file("config.yml"), "defaultBanTime: -1\n");
		assertTrue(run(BAN).contains(KICKED + "Forever"));
		assertEquals(List.of(REFUSED + "Forever"), run("join Steve"));
		run("Alex /cps unban Steve");
		assertEquals(List.of(), run("join Steve"));
	}

	@Test
	void unbanLiftsABanByStoredNameWhileOffline() throws Exception {
		run(BAN);
		// An empty data file with no name in it must not stop a lookup by name.
		Files.writeString(file("data/unnamed.yml"), "");
		assertEquals(List.of("[Alex] Could not unban: Nobody"), run("Alex /cps unban Nobody"));
		// The lookup ignores case, and the reply echoes the name as typed.
		assertEquals(List.of("[Alex] Unbanned: steve"), run("Alex /cps unban steve"));
		assertEquals(List.of(), run("join Steve"));
	}

	@Test
	void anExpiredBanLetsThePlayerInAndIsCleared() throws Exception {
		run("join Steve", "quit Steve");
		// After a single join and quit, the data folder holds only Steve's file.
		Path data = Files.list(file("data")).findFirst().orElseThrow();
		// The test treats this small unban-date as already expired.
		Files.writeString(data, "name: Steve\nbanned: true\nunban-date: 1000\n");
		assertEquals(List.of(), run("join Steve"));
		assertTrue(Files.readString(data).contains("banned: false"));
	}

	@Test
	void quitSavesStatsThatTheNextStartLoads() throws Exception {
		run("join Alex", "click Alex LEFT_CLICK_AIR 5", "click Alex RIGHT_CLICK_AIR 3", "tick", "click Alex LEFT_CLICK_AIR 6", "tick", "quit Alex");
		assertTrue(Files.readString(Files.list(file("data")).findFirst().orElseThrow()).contains("name: Alex"));
		// The next run starts a new server, which can only show Alex's figures if quit saved them
		// to disk.
		server = null;
		assertEquals(FIGURES, run("join Alex", "perm Alex antimacro.view", "Alex /cps"));
	}

	@Test
	void rejoinKeepsFlags() throws Exception {
		run(JOIN, "click Steve LEFT_CLICK_AIR 25", "tick", "quit Steve", "join Steve");
		assertEquals(List.of("[Alex] Steve's flags are: 1"), run("Alex /cps flags Steve"));
	}

	@Test
	void reloadCoversPlayersAlreadyOnline() throws Exception {
		// Reload fires no join events, so the plug-in has to pick up Steve and Alex from the
		// players already online.
		run(JOIN, "reload", "click Steve LEFT_CLICK_AIR 5", "click Steve RIGHT_CLICK_AIR 3", "tick", "click Steve LEFT_CLICK_AIR 6", "tick");
		assertEquals(FIGURES, run("Alex /cps Steve"));
	}

	@Test
	void mainPrintsTheSecondsItSlept() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			Main.main(new String[0]);
		} finally {
			// Restoring in finally keeps later tests printing to the real console even if main
			// throws.
			System.setOut(out);
		}
		// Either value passes, which allows for a second's drift in the measured sleep.
		assertTrue(List.of("5", "6").contains(bytes.toString().trim()));
	}
}
