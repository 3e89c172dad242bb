/*
 * Receives the outcome of configuring one lock in a batch. All callbacks of a batch share one
 * counter array and one success list, both guarded by the list's monitor. A failure, or a local
 * save failure after success, only advances the counter. A success that saves locally is added to
 * the list and, when a user is logged in, uploaded to the server. Whichever callback brings the
 * count to total posts the final UI step on the activity's main handler: a partial-result runnable
 * after a failure, or a summary carrying the success list after a saved success.
 */
package app.lock;

import android.text.TextUtils;
import android.util.Log;

import app.api.ApiClient;
import app.api.DeviceApi;
import app.dispatch.TopicListener;
import app.memory.ApiResult;
import app.permission.share.RemoteControllerManager;
import com.telrirel.bledemo.ui.RemoteProvisioningActivity;
import session.SessionManager;

import java.util.ArrayList;

public final class ProvisionCallback implements TopicListener {
    public final RemoteProvisioningActivity activity; public final RemoteControllerManager store; public final int accessType; public final String lockId,name;
    /**
     * counter is a one-element array, so every callback of the batch increments the same count.
     * total is the number of locks in the batch.
     */
    public final int accessFlags,accessLevel,startHour,endHour; public final ArrayList successes; public final int[] counter; public final byte[] payload; public final int total;
    public ProvisionCallback(RemoteProvisioningActivity a,RemoteControllerManager s,int t,String mac,String n,int f,int l,int sh,int eh,ArrayList lst,int[]cnt,byte[]k,int tot){
        activity=a;store=s;accessType=t;lockId=mac;name=n;accessFlags=f;accessLevel=l;startHour=sh;endHour=eh;successes=lst;counter=cnt;payload=k;total=tot;
    }
    @Override
    public void onCommand(String error) {
        Log.e("RemoteProvisioning", "门锁配置失败: " + lockId + ", error: " + error);
        // The increment and read happen under the successes monitor, so c is the count this
        // callback produced.
        int c; synchronized(successes){c=++counter[0];}
        if(c>=total)activity.mainHandler.post(new PartialProvisionRunnable(this,0));
    }
    @Override
    public void onStatus(String status) {
        // The slot is saved locally first. If that fails, the lock is counted but is neither added
        // to successes nor uploaded.
        if(!store.addLockSlot(activity.lockRecord.controllerId,accessType,lockId,name,accessFlags,accessLevel,startHour,endHour)){
            Log.e("RemoteProvisioning","本地保存失败: "+lockId);
            int c;synchronized(successes){c=++counter[0];}
            if(c>=total)activity.mainHandler.postDelayed(new PartialProvisionRunnable(this,1),1000);return;}
        // Count and success list are updated together under the same monitor.
        synchronized(successes){counter[0]++;successes.add(lockId);}
        String mac=lockId,rn=activity.lockRecord.deviceName,dn=name;int gc=accessFlags,ul=accessLevel,sh2=startHour,eh2=endHour;
        byte[] k2=payload;
        try{ApiClient ac2=ApiClient.getInstance();DeviceApi deviceApi=new DeviceApi(ac2);
            String userId=(String)SessionManager.getInstance().userId;
            // Without a logged-in user the upload is skipped, and the lock still counts as a
            // success.
            if(TextUtils.isEmpty(userId))Log.w("RemoteProvisioning","用户未登录，跳过保存门锁配置到服务器");
            else deviceApi.saveLockConfig(rn,userId,accessType,dn,mac,k2,gc,ul,sh2,eh2,new ApiResult(12));}
        catch(Exception e){Log.e("RemoteProvisioning","保存门锁配置到服务器异常",e);}
        // After a 1000 ms delay, the summary runnable receives the shared successes list.
        if(counter[0]>=total)activity.mainHandler.postDelayed(new UiTaskRunnable(this,1,successes),1000);}}
