/*
 * Gathers the attachments chosen for a message being composed, in a single shared instance. Cloud
 * files and local files are each turned into an XwMessageAttachment and added to one set, which is
 * created on the first add. clear drops the set. getAttachments hands out a new list each time and
 * an empty one when nothing was added.
 */
package mail.compose;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment;

import app.util2.FileSizeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnalyticsTracker
{
  // members
  public static AnalyticsTracker instance;
  
  public Set<XwMessageAttachment> attachments;

  /**
   * Only creation of the instance is synchronized. The add and clear methods use no lock.
   */
  public static synchronized AnalyticsTracker getInstance()
  {
    if (instance == null)
      instance = new AnalyticsTracker();

    return instance;
  }

  public void addCloudFile(XwCloudFile file)
  {
    XwMessageAttachment attachment = new XwMessageAttachment();
    // Cloud entries carry the cloud id and no local path.
    attachment.setCloudId(file.getUuid());
    attachment.setName(file.getName());
    attachment.setSize(file.getSize());
    attachment.setMimeType(file.getMimeType());

    if (this.attachments == null)
      this.attachments = new HashSet<>();

    this.attachments.add(attachment);
  }

  public void addLocalFile(File file)
  {
    XwMessageAttachment attachment = new XwMessageAttachment();
    attachment.setName(file.getName());
    attachment.setLocalPath(file.getAbsolutePath());
    // File.length() returns 0 for a file that does not exist.
    attachment.setSize(file.length());
    attachment.setMimeType(FileSizeFormatter.getMimeType(file.getAbsolutePath()));

    if (this.attachments == null)
      this.attachments = new HashSet<>();

    this.attachments.add(attachment);
  }
  
  public void clear()
  {
    // Setting the set to null resets the state to the same one getAttachments treats as empty.
    this.attachments = null;
  }
  
  public List<XwMessageAttachment> getAttachments()
  {
    if (this.attachments == null)
      return (new ArrayList<>());

    // The result is a copy, so changing the returned list leaves the set unchanged. Its order
    // follows HashSet iteration, not the order in which files were added.
    return new ArrayList<>(this.attachments);
  }
}
