/*
 * Continuation that takes the Bundle from a finished task and passes it, with the stored zzs, to
 * zzs.access$4700, returning that call's result; an IOException failure is rethrown as such.
 */
package com.google.firebase.iid;

import android.os.Bundle;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

final class zzx implements Continuation {
    private final zzs zza;

    zzx(zzs owner) {
        this.zza = owner;
    }

    @Override
    public final Object then(Task task) throws Exception {
        Bundle result = (Bundle) task.getResult(IOException.class);
        return zzs.access$4700(zza, result);
    }
}
