package th.co.fenmeren.pocketm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GameTest extends AppTest {
	@Test
	public void startSetsUpEngineBoardAndBook() {
		start();
		assertBoard(START);
		assertEquals(WHITE, activity.treeWTM());
		assertEquals("Your turn", view.status);
		assertEquals("0:00", view.thinkingTimeText);
		int booklines = ShadowLog.getLogsForTag("MyActivity").stream()
				.filter(l -> l.msg.matches("-?\\d+")).mapToInt(l -> Integer.parseInt(l.msg)).findFirst().getAsInt();
		assertTrue(booklines > 0);
		view.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
	}
}
