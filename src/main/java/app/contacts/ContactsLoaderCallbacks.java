/*
 * Supplies empty error callbacks, so subclasses need only implement onContactsLoaded and override
 * the errors they care about.
 */
package app.contacts;

public abstract class ContactsLoaderCallbacks implements ContactsLoaderListener {

	@Override
	public void onRemoteError(String error) {
		
	}
	
	@Override
	public void onSyncError(String error) {
		
	}
	
	@Override
	public void onDeleteError(String error) {
		
	}
	
}
