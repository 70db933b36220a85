/*
 * Maps the string resource ids that one delete screen uses to short static names, so its code
 * reads them from here instead of from the generated R class.
 */
package resources;

import com.galvolix.bluetooth_app_sender_apk.R;

/** The string resources of DeleteFileActivity. */
public class Strings {
    public static final int deleteConfirmation = R.string.delete_confirmation;
    public static final int delete = R.string.delete;
    public static final int cancel = R.string.cancel;
    public static final int storageAccessRequired = R.string.storage_access_required;
    public static final int selectStorage = R.string.select_storage;
    public static final int deleted = R.string.deleted;
    public static final int deleting = R.string.deleting;
}
