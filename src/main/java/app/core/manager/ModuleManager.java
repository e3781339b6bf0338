/*
 * The module list is read once when the manager is constructed, and the first module read becomes
 * the active one. getModule scans the list by id and returns null for an unknown id;
 * getActiveModule uses it with activeModuleId.
 */
package app.core.manager;

import android.content.Context;

import com.HashTagApps.VideoPlayer.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumModule;
import app.core.util.ErrorLogger;

/**
 * The app's forum modules, read from res/raw/forum_modules.txt: one line a module, its id, name
 * and forum address separated by tabs.
 */
public class ModuleManager {
    public List<ForumModule> modules = new ArrayList<ForumModule>();
    public long activeModuleId;

    public ModuleManager(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.forum_modules), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines starting with "#" and blank lines are skipped.
                if (line.startsWith("#") || line.trim().isEmpty())
                    continue;
                // A line with fewer than three fields or a non-numeric id throws; the catch logs
                // it and stops reading, and the modules read so far are kept.
                String[] fields = line.split("\t");
                ForumModule module = new ForumModule();
                module.id = Long.parseLong(fields[0]);
                module.name = fields[1];
                module.url = fields[2];
                modules.add(module);
            }
            reader.close();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        // When no module was read, get(0) throws IndexOutOfBoundsException out of the constructor.
        activeModuleId = modules.get(0).id;
    }

    public void setActiveModule(long moduleId) {
        activeModuleId = moduleId;
    }

    public ForumModule getActiveModule() {
        return getModule(activeModuleId);
    }

    public ForumModule getModule(long moduleId) {
        for (ForumModule module : modules) {
            if (module.id == moduleId)
                return module;
        }
        return null;
    }
}
