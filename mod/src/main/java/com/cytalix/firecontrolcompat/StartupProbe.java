/*
 * Measures startup cost in milliseconds and logs each figure with a startup-cost: prefix. A caller
 * takes tick() before a phase and passes it to stage(); staticBegin and staticEnd bracket a
 * class's static initialiser by key; classInfo() times loading the fixed probe class list without
 * initialising any class. finish() adds the named stages into totals, reports probe classes
 * without a static timing as lazy, and closes the probe, after which stage and classInfo record
 * nothing. All mutable state is static and is touched only under the class lock.
 */
package com.cytalix.firecontrolcompat;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动耗时探针：把各启动阶段、核心类加载与静态初始化的实测耗时写进日志。
 *
 * <p>记录规则：仅 logger 输出（{@code startup-cost:} 前缀）；{@link #finish()} 之后探针关闭。
 */
public final class StartupProbe {

    private static final Logger LOG = LoggerFactory.getLogger("firecontrolcompat");

    /** 进程内单调参考点；与 {@link #tick()} 的时间轴同源，差值才可比。 */
    private static final long START = System.nanoTime();

    /** 预加载 + 耗时实测覆盖的核心类（{@link #classInfo()}）。 */
    private static final String[] PROBE_CLASSES = {
            "com.cytalix.firecontrolcompat.missile.MathIntercept",
            "com.cytalix.firecontrolcompat.missile.MathGuidedMissiles",
            "com.cytalix.firecontrolcompat.IffRadar",
            "com.cytalix.firecontrolcompat.CompatScanner",
            "com.cytalix.firecontrolcompat.SubLevelPositions",
    };

    /** 阶段名 → 耗时(ms)。 */
    private static final Map<String, Double> STAGES = new LinkedHashMap<>();

    /** 类静态初始化：进行中标记。 */
    private static final Map<String, Long> STATIC_BEGAN = new LinkedHashMap<>();

    /** 类静态初始化：耗时(ms)。 */
    private static final Map<String, Double> STATIC_COST = new LinkedHashMap<>();

    /** [cinfo] Class.forName(initialize=false) 预加载耗时(ms)，键为简单类名。 */
    private static final Map<String, Double> LOAD_COST = new LinkedHashMap<>();

    /**
     * Only finish() writes these two flags, so once the probe is closed it never reopens and the
     * report runs at most once.
     */
    private static boolean open = true;
    private static boolean reported;

    private StartupProbe() {
    }

    /** 探针仍开启时记一行就绪日志。 */
    public static void begin() {
        synchronized (StartupProbe.class) {
            if (open) {
                LOG.info("startup-cost: probe armed (nanoTime reference taken)");
            }
        }
    }

    /** 取时钟刻度，供阶段边界前调用。 */
    public static long tick() {
        return System.nanoTime();
    }

    /** 记录「自 t0 起的阶段耗时」（t0 <- {@link #tick()} 采样）。 */
    public static void stage(String name, long t0) {
        // The time is read before taking the lock, so waiting for the lock is not counted in the
        // stage.
        long now = System.nanoTime();
        synchronized (StartupProbe.class) {
            if (!open) {
                return;
            }
            // Negative differences clamp to zero; for example, a t0 taken 2,500,000 ns earlier
            // gives 2.5 ms. A repeated name overwrites its value but keeps its first position in
            // the LinkedHashMap.
            double ms = Math.max(0.0, (now - t0) / 1_000_000.0);
            STAGES.put(name, ms);
            LOG.info("startup-cost: {}={}", name, format(ms));
        }
    }

    /** 类静态初始化起点。 */
    public static void staticBegin(String key) {
        long now = System.nanoTime();
        synchronized (StartupProbe.class) {
            // Records even after the probe closes, unlike stage; a second begin for the same key
            // replaces its start time.
            STATIC_BEGAN.put(key, now);
        }
    }

    /** 类静态初始化终点：没有对应起点则忽略。 */
    public static void staticEnd(String key) {
        long now = System.nanoTime();
        synchronized (StartupProbe.class) {
            // remove pairs each end with a single begin, so a second end for the same key is
            // ignored; the cost is stored even when closed but logged only while open.
            Long t0 = STATIC_BEGAN.remove(key);
            if (t0 == null) {
                return;
            }
            double ms = Math.max(0.0, (now - t0) / 1_000_000.0);
            STATIC_COST.put(key, ms);
            if (open) {
                LOG.info("startup-cost: static[{}]={}", key, format(ms));
            }
        }
    }

    /** 跑一遍预加载清单，记各类加载耗时，总耗时记为阶段 cinfo。 */
    public static void classInfo() {
        long t0 = System.nanoTime();
        ClassLoader loader = StartupProbe.class.getClassLoader();
        synchronized (StartupProbe.class) {
            if (!open) {
                return;
            }
            // A class that fails to load is logged as not loadable and kept out of LOAD_COST, but
            // its time still counts towards cinfo.
            for (String cls : PROBE_CLASSES) {
                long loadStart = System.nanoTime();
                boolean ok;
                try {
                    // initialize=false：只量加载，不跑静态初始化
                    Class.forName(cls, false, loader);
                    ok = true;
                } catch (Throwable t) {
                    ok = false;
                }
                double ms = Math.max(0.0, (System.nanoTime() - loadStart) / 1_000_000.0);
                String simple = simpleName(cls);
                if (ok) {
                    LOAD_COST.put(simple, ms);
                }
                LOG.info("startup-cost: load[{}]={}{}", simple, format(ms), ok ? "" : " (not loadable)");
            }
            // Because t0 is taken before the lock, cinfo also includes logging and any wait for
            // the lock.
            double cinfoMs = Math.max(0.0, (System.nanoTime() - t0) / 1_000_000.0);
            STAGES.put("cinfo", cinfoMs);
            LOG.info("startup-cost: cinfo={}", format(cinfoMs));
        }
    }

    /**
     * 汇总并输出一次启动耗时报告；只跑一次，之后探针关闭。
     */
    public static void finish() {
        synchronized (StartupProbe.class) {
            if (!open || reported) {
                return;
            }
            // The total runs from when StartupProbe was initialised and START was taken, not from
            // process start.
            double totalMs = Math.max(0.0, (System.nanoTime() - START) / 1_000_000.0);

            // Missing stages count as 0.0. registry is reported but left out of ours. For example,
            // constructor 10, setup 5, client 3, statics 2 and cinfo 1 give ours=21.0.
            double constructorMs = value("constructor");
            double registryMs = value("registry");
            double setupMs = value("setup");
            double renderersMs = value("renderers");
            double itemIconsMs = value("item-icons");
            double clientSetupMs = value("client-setup");
            double clientMs = renderersMs + itemIconsMs + clientSetupMs;
            double staticMs = 0.0;
            for (double m : STATIC_COST.values()) {
                staticMs += m;
            }
            double cinfoMs = value("cinfo");
            double ourMs = constructorMs + setupMs + clientMs + staticMs + cinfoMs;

            // 启动期间未做静态初始化的类列为懒加载
            StringBuilder lazy = new StringBuilder();
            for (String cls : PROBE_CLASSES) {
                String k = simpleName(cls);
                // The lookup uses the simple class name, so a probe class counts as initialised
                // only if its staticBegin and staticEnd used that simple name as the key.
                if (!STATIC_COST.containsKey(k)) {
                    LOG.info("startup-cost: static[{}]=n/a (not initialised during startup)", k);
                    if (lazy.length() > 0) {
                        lazy.append(',');
                    }
                    lazy.append(k);
                }
            }

            LOG.info(
                    "startup-cost: total={} registry={} setup={} client={} statics={} cinfo={} ours={}",
                    format(totalMs), format(registryMs), format(setupMs), format(clientMs),
                    format(staticMs), format(cinfoMs), format(ourMs));
            LOG.info(
                    "startup-cost: buckets ms constructor={} registry={} setup={}"
                            + " renderers={} item-icons={} client-setup={} statics={} statics-count={}/{} cinfo={}",
                    format(constructorMs), format(registryMs), format(setupMs),
                    format(renderersMs), format(itemIconsMs), format(clientSetupMs),
                    format(staticMs), String.valueOf(STATIC_COST.size()), String.valueOf(PROBE_CLASSES.length),
                    format(cinfoMs));
            if (lazy.length() > 0) {
                LOG.info("startup-cost: lazy (zero startup init) = {}", lazy);
            }

            open = false;
            reported = true;
        }
    }

    /** 测量是否仍开启。 */
    public static boolean isOpen() {
        synchronized (StartupProbe.class) {
            return open;
        }
    }

    private static double value(String stage) {
        Double v = STAGES.get(stage);
        return v == null ? 0.0 : v;
    }

    private static String simpleName(String fqcn) {
        // Returns everything after the last dot; a name without a dot comes back whole.
        int i = fqcn.lastIndexOf('.');
        return i < 0 ? fqcn : fqcn.substring(i + 1);
    }

    private static String format(double ms) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the JVM locale, and one
        // decimal place turns 2.46 into 2.5.
        return String.format(Locale.ROOT, "%.1f", ms);
    }
}
