/*
 * Holds the LiveData state of a form screen: busy flags for loading, saving and connecting, texts
 * for hint, error, search and filter, and the selected item, plus a Handler on the main looper. No
 * logic runs here; views set and observe these values.
 */
package app.device2;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

/**
 * 表单页面ViewModel
 */
public final class FormViewModel extends AndroidViewModel {
    /**
     * 加载状态
     */
    public final MutableLiveData loading;

    /**
     * 保存状态
     */
    public final MutableLiveData saving;

    /**
     * 连接状态
     */
    public final MutableLiveData connecting;

    /**
     * 提示信息
     */
    public final MutableLiveData hint = new MutableLiveData("");

    /**
     * 错误信息
     */
    public final MutableLiveData errorText = new MutableLiveData();

    /**
     * 搜索文本
     */
    public final MutableLiveData searchText = new MutableLiveData("");

    /**
     * 筛选文本
     */
    public final MutableLiveData filterText;

    /**
     * 选中项
     */
    public final MutableLiveData selectedItem;

    public final Handler handler;

    public FormViewModel(Application application) {
        super(application);
        // Flags start false and text fields as empty strings, while errorText and selectedItem
        // start with no value; Runnables posted to the handler run on the main thread.
        this.loading = new MutableLiveData(false);
        this.saving = new MutableLiveData(false);
        this.connecting = new MutableLiveData(false);
        this.filterText = new MutableLiveData("");
        this.selectedItem = new MutableLiveData();
        this.handler = new Handler(Looper.getMainLooper());
    }
}
