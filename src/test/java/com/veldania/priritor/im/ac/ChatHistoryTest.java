package com.veldania.priritor.im.ac;

import static com.youyougou.TestSupport.*;
import static org.junit.Assert.*;

import com.youyougou.R;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
	@Test
	public void opensOnGroupWithNewestPage() {
		group(1001, "读书会", 12);
		AnXunIMChatActivity chat = openChat(1001).get();
		assertEquals("读书会", ((TextView) chat.findViewById(R.id.title_name)).getText().toString());
		assertEquals("(3)", ((TextView) chat.findViewById(R.id.group_count_tv)).getText().toString());
		System.out.println(rows(chat));
	}
}
