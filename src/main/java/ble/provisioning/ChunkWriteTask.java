/*
 * Deferred chunk write that ProvisionGattCallback posts on the provisioner's chunkHandler after a
 * write callback. Mode 0 runs after a successful write and calls writeFirstChunk. Any other mode
 * resends the chunk that just failed.
 */
package ble.provisioning;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class ChunkWriteTask implements Runnable {
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothGatt gatt;
    public final int mode;
    public final ProvisionGattCallback callback;

    public ChunkWriteTask(ProvisionGattCallback adapter, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int mode) {
        this.mode = mode;
        this.callback = adapter;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Continue with the next chunk
                this.callback.provisioner.writeFirstChunk(this.gatt, this.characteristic);
                break;
            default:
                // Retry the current chunk
                BleProvisioner provisioner = this.callback.provisioner;
                byte[] data = provisioner.currentChunk;
                // currentChunk is resent unchanged, and bytesWritten is only advanced by
                // onCharacteristicWrite once this attempt succeeds, so a retry never counts a
                // chunk twice.
                provisioner.writeChunk(this.gatt, this.characteristic, data);
                break;
        }
    }
}
