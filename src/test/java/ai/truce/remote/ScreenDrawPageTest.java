/*
 * Appends a driver script to the screen-draw page, loads it in headless Chromium, and compares the
 * transcript the driver leaves in a pre element with the expected lines. The driver calls
 * window.sd's origin, add, anchors, remove, dead and clear. After each step it logs every mark's
 * boxes, along with any console.log lines the page writes. The origin is subtracted from every
 * box: with origin (10,20), anchor 1 at (100,200) puts mark a at (90,180), and b's r [50,60,30,40]
 * puts it at (40,40).
 */
package ai.truce.remote;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.Test;

/** Runs assets/www/screen-draw.html in headless Chromium (no display) and checks what its DOM shows (job 15). */
public class ScreenDrawPageTest {
	// Drives window.sd as DrawLayer does, recording each mark's boxes (left,top,width,height label) and sd-error lines.
	static final String DRIVE = """
		var out = [];
		console.log = function (s) { out.push(s); };
		function snap(tag) {
			out.push([tag + ":"].concat([].map.call(document.querySelectorAll(".m"), function (m) {
				return m.dataset.id + "[" + [].map.call(m.querySelectorAll(".b"), function (b) {
					var st = b.style, l = b.querySelector(".l");
					return [st.left, st.top, st.width, st.height].map(parseFloat) + (l ? " " + l.textContent : "");
				}).join(" ") + "]";
			})).join(" "));
		}
		var all = [0, 0, 320, 470], L = function (vis, c, o, q) { return {1: [100, 200, 80, 30, vis, c, o, q]}; };
		sd.origin(10, 20);
		sd.add([{id: "a", a: 1, text: "Hi"}, {id: "b", a: 0, r: [50, 60, 30, 40], delay: 100, "for": 200}, {id: "c", a: 9}, {a: 1}]);
		snap("added");
		sd.anchors(L(1, all, 0, 0)); snap("line");
		setTimeout(function () {
			snap("t120");
			sd.anchors(L(0, all, 0, 0)); snap("vis0");
			sd.anchors(L(1, [0, 0, 320, 100], 0, 0)); snap("outside");
			sd.anchors(L(1, all, [[0, 150, 320, 100]], 0)); snap("under");
			sd.anchors({1: [100, 200, 80, 30, 0, 0, 0, 0]}); snap("nowin");
			sd.anchors(L(1, all, 0, [[100, 200, 20, 10], [100, 215, 30, 10]])); snap("glyphs");
			sd.anchors({1: [110, 205, 80, 30, 1, all, 0, 0]}); snap("moved");
		}, 120);
		setTimeout(function () {
			snap("t320");
			sd.remove(["a"]); snap("remove");
			sd.add([{id: "d", a: 1}, {id: "e", r: [0, 0, 5, 5]}]);
			sd.dead([1]); snap("dead");
			sd.clear(); snap("clear");
			var p = document.createElement("pre");
			p.id = "out";
			p.textContent = out.join("\\n");
			document.body.appendChild(p);
		}, 320);
		""";

	@Test public void drawsMarksWhereTheLinesSay() throws Exception {
		Path dir = Files.createTempDirectory("sd"), page = dir.resolve("p.html"), dom = dir.resolve("dom");
		// Path.of is relative, so the test expects to run from the module directory that holds
		// src/main.
		String html = Files.readString(Path.of("src/main/assets/www/screen-draw.html")), out;
		// The driver goes in inline just before the closing body tag, so it runs after the page's
		// own markup and the scripts that come before it.
		Files.writeString(page, html.replace("</body>", "<script>" + DRIVE + "</script></body>"));
		try {
			// The virtual time budget lets the 120 and 320 ms timers fire without real waiting.
			// --dump-dom writes the final DOM to stdout, which lands in the dom file, and stderr
			// is dropped.
			Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
				"--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--user-data-dir=" + dir.resolve("u"), "--virtual-time-budget=5000", "--dump-dom", page.toUri().toString())
				.redirectOutput(dom.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			assertTrue("chromium hangs", p.waitFor(60, TimeUnit.SECONDS));
			out = Files.readString(dom);
		} finally {
			// Reverse order deletes files before the directories that hold them, and this runs
			// even when Chromium fails.
			try (Stream<Path> w = Files.walk(dir)) { w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
		}
		// The message is the whole dump, so a failure shows what Chromium produced.
		assertTrue(out, out.contains("<pre id=\"out\">"));
		// The regex keeps only the pre element's text, with (?s) letting dots cross lines. The
		// driver's \\n escape becomes a newline inside the script, so entries arrive one per line.
		assertEquals("""
			sd-error mark without id: {"a":1}
			added: a[] b[] c[]
			line: a[90,180,80,30 Hi] b[] c[]
			t120: a[90,180,80,30 Hi] b[40,40,30,40] c[]
			vis0: a[] b[40,40,30,40] c[]
			outside: a[] b[40,40,30,40] c[]
			under: a[] b[40,40,30,40] c[]
			nowin: a[] b[40,40,30,40] c[]
			glyphs: a[90,180,20,10 Hi 90,195,30,10] b[40,40,30,40] c[]
			moved: a[100,185,20,10 Hi 100,200,30,10] b[40,40,30,40] c[]
			sd-error c: unknown anchor 9
			t320: a[100,185,20,10 Hi 100,200,30,10]
			remove:
			dead: e[-10,-20,5,5]
			clear:""", out.replaceAll("(?s).*<pre id=\"out\">|</pre>.*", ""));
	}
}
