package start;

import static com.priritor.special.activity.DougouMainFragmentTest.shownVideos;
import static com.priritor.special.activity.DougouMainFragmentTest.tabTitles;

import com.priritor.special.activity.DougouMainFragmentTest;
import com.priritor.special.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

// Starts the stub server and the main page, and prints what the page shows.
// Run: mvn -B test -Dtest=MainPageStart -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class MainPageStart {
	@Test
	public void start() {
		StubServer.start();
		MainActivity a = DougouMainFragmentTest.start().get();
		System.out.println("Tabs: " + String.join(" | ", tabTitles(a)));
		System.out.println("First page's videos:\n  " + String.join("\n  ", shownVideos(a)));
	}
}
