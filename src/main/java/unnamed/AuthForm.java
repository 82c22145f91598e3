/*
 * Drives a login and registration form: a choice item switches between the sign-in and
 * registration layouts, and the submit and cancel commands copy the trimmed field texts into the
 * public fields. On submit, login and password must be non-empty, and in registration mode (first
 * mode flag set) the confirmation must be present and equal the password; otherwise a status
 * message is shown and submitted is left unchanged. Both commands clear pending. modeFlags must be
 * at least as long as the choice has elements before either listener runs.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AuthForm implements CommandListener, ItemStateListener {
  boolean pending;
  Command submitCommand;
  Command cancelCommand;
  Form form;
  TextField loginField;
  TextField passwordField;
  TextField confirmField;
  TextField emailField;
  TextField phoneField;
  ChoiceGroup modeChoice;  
  StringItem statusItem;
  boolean locked;
  public String login;
  public String password;
  private String confirmPassword;
  public String email;
  public String phone;  
  public boolean[] modeFlags;
  public boolean submitted;
  
  public AuthForm() {
    this.login = "";
    this.password = "";
    this.confirmPassword = "";
    this.email = "";
    this.phone = "";
    this.submitCommand = null;
    this.cancelCommand = null;
    this.submitted = false;
    this.pending = false;
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == this.submitCommand || c == this.cancelCommand) {
      boolean unexpected = false;
      // While locked, the flags from the last mode change are used instead of re-reading the
      // choice.
      if (!this.locked) {
        this.modeChoice.getSelectedFlags(this.modeFlags);
      }
      this.login = this.loginField.getString().trim();
      this.password = this.passwordField.getString().trim();
      this.confirmPassword = this.confirmField.getString().trim();
      this.email = this.emailField.getString().trim();
      this.phone = this.phoneField.getString().trim();
      if (c == this.submitCommand) {
        unexpected = 
            this.login.equals("") || this.password.equals("") ||
            (this.modeFlags[0] && this.confirmPassword.equals(""));
        if (!unexpected) {
          // A mismatch clears only the confirmation field so the user retypes it; the password is
          // kept.
          if (this.modeFlags[0] && (!this.password.equals(this.confirmPassword))) {
            this.confirmField.setString("");
            this.statusItem.setText(GameEngine.getText("yourcraft_err_129")); // check confirm password, it's incorrect
            return;
          }
        } else {
          this.statusItem.setText(GameEngine.getText("yourcraft_err_130")); // login, password or confirm password not entered
          return;
        }
        this.submitted = true;
        this.pending = false;
      } else {        
        this.submitted = false;
        this.pending = false;
      } 
    }
  }
  
  public final void itemStateChanged(Item item) {
    if (item == this.modeChoice) {
      this.modeChoice.getSelectedFlags(this.modeFlags);
      this.statusItem.setText("");
      int n = this.form.size();
      if (this.modeFlags[0]) { // check registration mode, on
        this.form.setTitle(GameEngine.getText("yourcraft_registration"));
        this.form.append(this.confirmField);
        this.form.append(this.emailField);
        this.form.append(this.phoneField);
        this.form.append(this.statusItem);
      } else { // check registration mode, off
        this.form.setTitle(GameEngine.getText("yourcraft_autorization"));
        // n is taken before any deletion, so this removes n - 3 items from the end and keeps the
        // first three; with seven items, four are removed.
        for (int i = 3; i < n; i++) {
          this.form.delete(this.form.size() - 1);
        }
      } 
    } 
  }
}
