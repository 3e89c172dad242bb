package app.lock;

import app.permission.share.RemoteController;

public final class DeviceInfo {
    public int type;
    public String name;
    public String address;
    public RemoteController controller;
    public int status;
    public String token;
    public String secret;
    public long timestamp;
}
