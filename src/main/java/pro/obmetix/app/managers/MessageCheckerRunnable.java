/*
 * Polls a shared message list on a background thread every 200 ms until a message whose item id
 * equals sentID appears, then posts HANDLER_ENABLE_CHAT_REGION to the given handler. A sentID of
 * zero or less posts that message at once. An interrupt during the sleep ends the wait without
 * posting anything.
 */
package pro.obmetix.app.managers;

import android.os.Handler;
import android.os.Process;

import pro.obmetix.app.objects.NoDublicatingCoppyOnArrayList;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.util.Constants;

/**
 * класс, ожидающий появления отправленного сообщения в списке сообщений; как
 * только это сообщение появляется в списке - шлет сообщение в хендлер
 */
public class MessageCheckerRunnable implements Runnable {

	NoDublicatingCoppyOnArrayList<ServerMessage> messages;
	Handler uiHandler;
	int sentID;

	public MessageCheckerRunnable(Handler uiHaindler, int sentID,
			NoDublicatingCoppyOnArrayList<ServerMessage> messages) {
		this.uiHandler = uiHaindler;
		this.sentID = sentID;
		this.messages = messages;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		if (sentID <= 0) {
			sendRelease();
			return;
		}
		boolean isMessageAdded = false;
		while (!isMessageAdded) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			// The whole list is scanned again on each pass, so a message added between passes is
			// found on the next one.
			for (ServerMessage message : messages) {
				if (message.getItemId() == sentID) {
					isMessageAdded = true;
					break;
				}
			}
		}
		sendRelease();
		return;
	}

	private void sendRelease() {
		uiHandler.obtainMessage(Constants.HANDLER_ENABLE_CHAT_REGION).sendToTarget();
	}

}
