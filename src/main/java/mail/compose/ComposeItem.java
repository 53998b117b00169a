/*
 * Models one field of the compose screen. The fixed type code chooses which field it is. Each item
 * can hold text, a MessageComposer contact and a free tag object. getTypeLabel turns the code into
 * a localized label, and getUser reads the user through the contact. The setters can be called in
 * any order, and the getters return null for whatever was never set.
 */
package mail.compose;

import android.content.res.Resources;

import app.compose2.MessageComposer;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

public class ComposeItem
{
  // members
  public final int type;
  public MessageComposer contact;
  public Object tag;
  public String text;

  /**
   * The type cannot change after construction. Only the codes handled in getTypeLabel have labels.
   */
  public ComposeItem(int type)
  {
    this.type = type;
  }

  public MessageComposer getContact()
  {
    return this.contact;
  }

  public String getText()
  {
    return this.text;
  }

  public Object getTag()
  {
    return this.tag;
  }

  public void setTag(Object data)
  {
    this.tag = data;
  }

  public int getType()
  {
    return (this.type);
  }

  public String getTextOrEmpty()
  {
    // Lets callers use the text without a null check: no text set gives "".
    return this.text == null ? "" : this.text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public String getTypeLabel(Resources resources)
  {
    // .. label of the compose field type
    switch (this.type)
    {
      // Code 0 is the sender. Codes 16, 18 and 20 are the To, Cc and Bcc recipients, 32 is the
      // subject, and 48 uses the compose-message string.
      case 0:
        return resources.getString(R.string.lblFrom);
      case 16:
        return resources.getString(R.string.lblTo);
      case 18:
        return resources.getString(R.string.lblCc);
      case 20:
        return resources.getString(R.string.lblBcc);
      case 32:
        return resources.getString(R.string.lblSubject);
      case 48:
        return resources.getString(R.string.actionComposeMessage);
    }

    // Any other type code, for example 1 or 17, has no label and gives null.
    return null;
  }

  /**
   * Without a contact this returns null. Otherwise it returns whatever the contact's getUser
   * gives.
   */
  public XwUser getUser()
  {
    // ..
    // .. (internal) a user is set to contact
    // ..
    if (this.contact == null)
      return null;

    return (this.contact.getUser());
  }

  public void setContact(MessageComposer contact)
  {
    this.contact = contact;
  }
}
