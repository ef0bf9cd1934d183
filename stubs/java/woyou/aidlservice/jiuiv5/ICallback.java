// Stand-in for the Sunmi print service's result callback (woyou.aidlservice.jiuiv5.ICallback),
// which no registry serves. The drivers pass none (null), so it has no members here.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}
