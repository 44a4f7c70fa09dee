/*
 * Adds task start/finish and connectivity-dialog signals to the IResponseHandler callback
 * contract.
 */
package pro.obmetix.app.connection;

import com.loopj.android.http.interfaces.IResponseHandler;

public interface MAResponseHandlerInterface<T> extends IResponseHandler {

	public void sendShow3GDialogMessage();

	public void sendTaskStartMessage();

	public  void sendShowEnableDataDialogMessage();

	public void sendTaskFinishMessage();

}
