/*
 * Binds one work-spec record to a Room update statement that rewrites every WorkSpec column for
 * the row with a matching id. Values fill the 28 placeholders in the order of createQuery's column
 * list. Null strings and blobs take the q path, and enums and flags become integers. The id is
 * bound twice: once to set the column and once for the WHERE clause.
 */
package app.sync;

import androidx.room.d_2;
import androidx.room.m_2;

import app.util.LogUtil;

public final class WorkSpecUpdater extends d_2 {
    @Override
    public final void bind(i0.g statement, Object object) {
        SettingsStore spec = (SettingsStore) object;
        String id = spec.a;
        if (id == null) {
            statement.q(1);
        } else {
            statement.l(1, id);
        }
        // Placeholder 2 is the state column, stored as the integer from
        // PackageVersionHelper.stateToInt.
        statement.y(PackageVersionHelper.stateToInt(spec.b), 2);
        String workerClassName = spec.c;
        if (workerClassName == null) {
            statement.q(3);
        } else {
            statement.l(3, workerClassName);
        }
        String inputMergerClassName = spec.d;
        if (inputMergerClassName == null) {
            statement.q(4);
        } else {
            statement.l(4, inputMergerClassName);
        }
        // The input and output fields are turned into bytes for placeholders 5 and 6; a null
        // result takes the q path.
        byte[] bytes = t0.g.b(spec.e);
        if (bytes == null) {
            statement.q(5);
        } else {
            statement.C(bytes, 5);
        }
        byte[] bytes2 = t0.g.b(spec.f);
        if (bytes2 == null) {
            statement.q(6);
        } else {
            statement.C(bytes2, 6);
        }
        // Placeholders 7 to 10 take initial delay, interval, flex and run attempt count unchanged.
        statement.y(spec.g_2, 7);
        statement.y(spec.h, 8);
        statement.y(spec.i, 9);
        statement.y(spec.k, 10);
        int backoffPolicy = spec.l;
        LogUtil.requireValue(backoffPolicy, "backoffPolicy");
        int backoffValue;
        // Only results 0 and 1 are accepted: result 1 binds 1 to backoff_policy and result 0 binds
        // 0. Any other result throws before the statement runs.
        switch (q.e_2.a(backoffPolicy)) {
            case 0:
                backoffValue = 0;
                break;
            case 1:
                backoffValue = 1;
                break;
            default:
                throw new Z1.b_2();
        }
        statement.y(backoffValue, 11);
        statement.y(spec.m, 12);
        statement.y(spec.n, 13);
        statement.y(spec.o, 14);
        statement.y(spec.p, 15);
        // The run-in-foreground flag is stored as 1 or 0.
        statement.y((long) (spec.q_3 ? 1 : 0), 16);
        int outOfQuotaPolicy = spec.r;
        LogUtil.requireValue(outOfQuotaPolicy, "policy");
        int policyValue;
        // Same mapping as the backoff policy, for out_of_quota_policy at placeholder 17.
        switch (q.e_2.a(outOfQuotaPolicy)) {
            case 0:
                policyValue = 0;
                break;
            case 1:
                policyValue = 1;
                break;
            default:
                throw new Z1.b_2();
        }
        statement.y(policyValue, 17);
        statement.y(spec.s, 18);
        statement.y(spec.t, 19);
        // With constraints present, placeholders 20 to 27 take the network type, four flags as 1
        // or 0, the two trigger delays and the trigger list as bytes. Without constraints, all
        // eight take the q path.
        t0.d_2 constraints = spec.j;
        if (constraints != null) {
            statement.y(PackageVersionHelper.networkTypeToInt(constraints.a), 20);
            statement.y((long) (constraints.b ? 1 : 0), 21);
            statement.y((long) (constraints.c ? 1 : 0), 22);
            statement.y((long) (constraints.d ? 1 : 0), 23);
            statement.y((long) (constraints.e ? 1 : 0), 24);
            statement.y(constraints.f, 25);
            statement.y(constraints.g, 26);
            statement.C(PackageVersionHelper.triggersToBytes(constraints.h), 27);
        } else {
            statement.q(20);
            statement.q(21);
            statement.q(22);
            statement.q(23);
            statement.q(24);
            statement.q(25);
            statement.q(26);
            statement.q(27);
        }
        // Placeholder 28 is the WHERE id, read again from the spec, so the row with this id is the
        // one updated.
        id = spec.a;
        if (id == null) {
            statement.q(28);
        } else {
            statement.l(28, id);
        }
    }

    @Override
    public final String createQuery() {
        // UPDATE OR ABORT makes SQLite stop this statement and undo its changes if it breaks a
        // constraint.
        return "UPDATE OR ABORT `WorkSpec` SET `id` = ?,`state` = ?,`worker_class_name` = ?,`input_merger_class_name` = ?,`input` = ?,`output` = ?,`initial_delay` = ?,`interval_duration` = ?,`flex_duration` = ?,`run_attempt_count` = ?,`backoff_policy` = ?,`backoff_delay_duration` = ?,`last_enqueue_time` = ?,`minimum_retention_duration` = ?,`schedule_requested_at` = ?,`run_in_foreground` = ?,`out_of_quota_policy` = ?,`period_count` = ?,`generation` = ?,`required_network_type` = ?,`requires_charging` = ?,`requires_device_idle` = ?,`requires_battery_not_low` = ?,`requires_storage_not_low` = ?,`trigger_content_update_delay` = ?,`trigger_max_content_delay` = ?,`content_uri_triggers` = ? WHERE `id` = ?";
    }

    public WorkSpecUpdater(m_2 database) {
        super(database, 0);
    }
}
