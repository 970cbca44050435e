/*
 * Gathers CPU data in two forms: a static snapshot parsed from /proc/cpuinfo, and a dynamic
 * snapshot of per-core frequencies plus the summary header and first process rows of a single top
 * run. Each reader runs an external command or reads a sysfs file and turns the text into JSON by
 * regular expressions or line splitting. I/O failures are swallowed and give empty or zero-filled
 * results. collectStatic and collectDynamic are the entry points and build fresh objects on every
 * call.
 */
package ru.cydatia.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CpuInfoCollector extends InfoCollector {
    public CpuInfoCollector(Context context) {
        super(Cybertonica.Type.CPU, context);
    }

    /**
     * Maps twelve capture groups, in order, onto TOP_KEYS, keeping every value as a string; e.g.
     * "123 root 20 0 10M 2M 1M S 0.5 1.2 0:01.00 init" gives pid "123", user "root", cpu "0.5",
     * time "0:01.00", cmd "init". Returns null when the row does not match, such as a blank line.
     */
    private JSONObject parseProcessLine(String processLine) throws JSONException {
        final String[] TOP_KEYS = new String[]{"pid", "user", "pr", "ni", "virt", "res",
            "shr", "s", "cpu", "mem", "time", "cmd"};
        Matcher matcher = Pattern.compile(
            "([0-9]+) +([^ ]+) +([-0-9]+) +([-0-9]+) +(\\S+) +(\\S+) +(\\S+) +(\\S+)" +
                " +([.0-9]+) +([.0-9]+) +([.:0-9]+) +(.+)", Pattern.CASE_INSENSITIVE
        ).matcher(processLine);
        JSONObject process = new JSONObject();
        if (!matcher.find()) return null;
        for (int i = 0; i < TOP_KEYS.length; ++i) {
            process.put(TOP_KEYS[i], processLine.substring(
                    matcher.start(i + 1), matcher.end(i + 1)));
        }
        return process;
    }

    private static boolean isCpuDirectory(File dir) {
        return Pattern.matches("cpu[0-9]+", dir.getName());
    }

    /**
     * Searches the whole header with three independent patterns, so the sections may come in any
     * order and a missing one gives an empty object. Values keep their K suffix as strings; e.g.
     * "Mem: 1024K total, 512K used, 512K free, 0K buffers" gives mem.total "1024K".
     */
    private JSONObject parseMemoryHeader(String header) throws JSONException {
        Matcher memoryMatcher = Pattern.compile(
                "Mem: *([0-9K]+) *total, *([0-9K]+) *used, *([0-9K]+) *free, " +
                        "*([0-9K]+) *buffers",
                Pattern.CASE_INSENSITIVE
        ).matcher(header);
        Matcher swapMatcher = Pattern.compile(
                "Swap: *([0-9K]+) *total, *([0-9K]+) *used, *([0-9K]+) *free, " +
                        "*([0-9K]+) *cached",
                Pattern.CASE_INSENSITIVE
        ).matcher(header);
        Matcher tasksMatcher = Pattern.compile(
                "Tasks: *([0-9]+) *total, *([0-9]+) *running, *([0-9]+) *sleeping, " +
                        "*([0-9]+) *stopped, *([0-9]+) *zombie",
                Pattern.CASE_INSENSITIVE
        ).matcher(header);
        String[] MEM_KEYS = new String[]{"total", "used", "free", "buffers"};
        String[] SWAP_KEYS = new String[]{"total", "used", "free", "cached"};
        String[] TASKS_KEYS = new String[]{"total", "running", "sleeping", "stopped", "zombie"};
        JSONObject mem = new JSONObject();
        if (memoryMatcher.find()) {
            for (int i = 0; i < MEM_KEYS.length; ++i) {
                mem.put(MEM_KEYS[i], header.substring(
                        memoryMatcher.start(i + 1), memoryMatcher.end(i + 1)));
            }
        }
        JSONObject swap = new JSONObject();
        if (swapMatcher.find()) {
            for (int i = 0; i < SWAP_KEYS.length; ++i) {
                swap.put(SWAP_KEYS[i], header.substring(
                        swapMatcher.start(i + 1), swapMatcher.end(i + 1)));
            }
        }
        JSONObject tasks = new JSONObject();
        if (tasksMatcher.find()) {
            for (int i = 0; i < TASKS_KEYS.length; ++i) {
                tasks.put(TASKS_KEYS[i], header.substring(
                        tasksMatcher.start(i + 1), tasksMatcher.end(i + 1)));
            }
        }
        JSONObject data = new JSONObject();
        data.put("mem", mem);
        data.put("swap", swap);
        data.put("tasks", tasks);
        return data;
    }

    private static int availableCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    private static JSONArray readCoreFrequencies() {
        JSONArray frequencies = new JSONArray();
        // Produces one entry per processor the runtime reports, in core order; a core whose
        // scaling_cur_freq file cannot be opened or read gets 0, so array positions still line up
        // with core numbers.
        for (int i = 0; i < availableCores(); i++) {
            try {
                Scanner s = new Scanner(new FileInputStream(
                        "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq")
                );
                frequencies.put(s.nextInt());
                s.close();
            } catch (Exception e) {
                frequencies.put(0);
            }
        }
        return frequencies;
    }

    private JSONArray readCpuInfo() {
        JSONArray coreArray = new JSONArray();
        // Any failure stops reading and returns the blocks collected up to that point.
        try {
            Process p = new ProcessBuilder("/system/bin/cat", "/proc/cpuinfo").start();
            Scanner s = new Scanner(p.getInputStream());
            JSONObject core = new JSONObject();
            while (s.hasNextLine()) {
                String str = s.nextLine();
                // A blank line closes one processor block; a final block with no blank line after
                // it is never added.
                if (str.isEmpty()) {
                    coreArray.put(core);
                    core = new JSONObject();
                    continue;
                }
                // The key is the text before the first colon, trimmed, with spaces turned into
                // underscores; the value is left untrimmed, and a line with no colon stores an
                // empty string.
                String[] info = str.split(":");
                core.put(info[0].trim().replace(" ", "_"),
                    info.length == 1 ? "" : info[1]);
            }
            s.close();
        } catch (Exception e) {
        }
        return coreArray;
    }

    private JSONObject readTopProcesses() {
        JSONObject result = new JSONObject();
        // Any failure, including a failed command, gives an empty object rather than partial data.
        try {
            final String COMMAND = "top -m 1000 -d 1 -n 1";
            final int DELTA_MAX_LINES = 10;
            InputStream is = Runtime.getRuntime().exec(new String[]{"sh", "-c", COMMAND})
                    .getInputStream();
            Scanner s = new Scanner(is);
            StringBuilder head = new StringBuilder();
            while (s.hasNextLine()) {
                String str = s.nextLine();
                // Lines before the column heading row form the summary header; the heading row
                // itself is read and dropped.
                if (str.contains("PID") || str.contains("VSS") || str.contains("RSS")) break;
                head.append(str).append('\n');
            }
            JSONArray processes = new JSONArray();
            int processesCount = 1;
            // The post-increment test lets the body run for processesCount 1 through 10, so at
            // most ten rows are read; a row that fails to parse still uses up one of those slots.
            while (processesCount++ <= DELTA_MAX_LINES && s.hasNextLine()) {
                JSONObject process = parseProcessLine(s.nextLine());
                if (process != null) processes.put(process);
            }
            s.close();
            result.put("header", parseMemoryHeader(head.toString().trim()));
            result.put("processes", processes);
            return result;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public JSONObject collectStatic() throws JSONException {
        JSONArray coreInfoArray = readCpuInfo();
        // Only the first processor block is reported, with the number of blocks added to it as
        // coresCount; if no block was read, getJSONObject(0) throws a JSONException to the caller.
        JSONObject coreInfo = coreInfoArray.getJSONObject(0);
        coreInfo.put("coresCount", coreInfoArray.length());
        JSONObject result = new JSONObject();
        JSONArray finalInfo = new JSONArray();
        finalInfo.put(coreInfo);
        result.put("cpuInfo", finalInfo);
        return result;
    }

    @Override
    public JSONObject collectDynamic() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("frequencies", readCoreFrequencies());
        result.put("cpuUsage", readTopProcesses());
        return result;
    }
}
