package ctb.utils.com.tasks.interfaces;

import ctb.utils.com.tasks.objects.CheckResponse;

/**
 * Callback for receiving the CheckResponse once a validation task finishes.
 */
public interface IValidationTaskResponder {
    /**
     * Called after the validation task is complete.
     *
     * @param checkResponse The response of the responder.
     */
    void onValidationTaskComplete(CheckResponse checkResponse);

}
