/*
 * Hides the dialog when OK fires and stores the typed text as its index; input that is not a whole
 * number leaves index unchanged.
 */
package Sav.script;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOkListener implements ActionListener {

	private final InputDialog dialog;

	DialogOkListener(InputDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		this.dialog.setVisible(false);
		try {
			this.dialog.index = Integer.parseInt(this.dialog.input.getText());
		} catch (NumberFormatException ignored) {}
	}

}
