package start;

import static com.youyougou.TestSupport.*;

import android.widget.TextView;

import com.veldania.priritor.im.ac.AnXunIMChatActivity;
import com.youyougou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

// Signs in, stores a group with a few messages, opens its chat from the main page and prints what it shows.
// Run: mvn -B test -Dtest=ChatStart -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class ChatStart {
	@Test
	public void start() {
		StubServer.start();
		group(1001, "读书会", 5);
		AnXunIMChatActivity chat = openChat(1001).get();
		System.out.println("Chat: " + ((TextView) chat.findViewById(R.id.title_name)).getText()
				+ ((TextView) chat.findViewById(R.id.group_count_tv)).getText());
		for (String message : rows(chat)) {
			System.out.println("  " + message);
		}
	}
}
