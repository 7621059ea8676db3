// Stand-in for the platform's FormListener: a plug-in that listens both to form creation and to submit.
package com.meltavan.platform.view.listener;

public interface FormListener extends FormCreateListener, SubmitListener {
}
