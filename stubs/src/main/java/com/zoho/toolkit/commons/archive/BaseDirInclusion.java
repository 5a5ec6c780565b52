// Stand-in for the outside toolkit's 7-Zip option (com.zoho.toolkit.commons.archive.BaseDirInclusion): ONLY_FILES puts
// the contents of the base folder at the archive's root, without the folder itself.
package com.zoho.toolkit.commons.archive;

public enum BaseDirInclusion {
    ONLY_FILES
}
