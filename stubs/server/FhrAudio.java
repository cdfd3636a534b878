/*
 * 后端替身（代替胎心音检测服务 …/babychk/audio）：FetalHeartRateFragment 以 multipart 上传一段 WAV（字段 file，
 * 另有 userid），这里从音频本身算胎心率：按 10 毫秒一帧取幅度包络，包络越过自适应阈值处记一次心跳（两次之间至少
 * 0.25 秒），由心跳间隔按 5 秒一段求每段心率，答 {"ResultType":1,"ResultValue":{Min,Max,Avg,FhrAnalysis}}；
 * 心跳太少（静音、噪声）时 FhrAnalysis 为 "未检测到胎心音"，Min/Max/Avg 为 0。
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FhrAudio {

    static final String PATH = "/babychk/audio";

    private static final String NORMAL = "胎心音正常";
    private static final String NOT_FOUND = "未检测到胎心音";
    /** 心跳间隔的取值范围（秒）：240 到 40 次/分。 */
    private static final double MIN_BEAT_GAP = 0.25;
    private static final double MAX_BEAT_GAP = 1.5;
    /** 求一段心率的时长（秒）。 */
    private static final double WINDOW = 5.0;
    /** 至少这么多个有效间隔才算测到。 */
    private static final int MIN_INTERVALS = 4;

    private FhrAudio() {
    }

    static Req.Reply detect(Req req) {
        Req.Part file = req.mFiles.get("file");
        if (file == null) {
            return Req.Reply.fail(200, "没有音频");
        }
        Wav wav = Wav.parse(file.mData);
        if (wav == null) {
            return Req.Reply.fail(200, "不是 PCM WAV 音频");
        }
        return Req.Reply.ok(analyse(wav));
    }

    static JsonObject analyse(Wav wav) {
        int frame = Math.max(1, wav.mRate / 100);
        double[] env = envelope(wav.mSamples, frame);
        double frameSec = (double) frame / wav.mRate;
        List<Double> beats = beats(env, frameSec);

        List<Double> gaps = new ArrayList<Double>();
        List<Double> at = new ArrayList<Double>();
        for (int i = 1; i < beats.size(); i++) {
            double gap = beats.get(i) - beats.get(i - 1);
            if (gap >= MIN_BEAT_GAP && gap <= MAX_BEAT_GAP) {
                gaps.add(gap);
                at.add(beats.get(i));
            }
        }
        JsonObject r = new JsonObject();
        if (gaps.size() < MIN_INTERVALS) {
            r.addProperty("Min", 0);
            r.addProperty("Max", 0);
            r.addProperty("Avg", 0);
            r.addProperty("FhrAnalysis", NOT_FOUND);
            return r;
        }
        // 每 5 秒一段：段内平均间隔换成次/分
        double min = Double.MAX_VALUE;
        double max = 0;
        double sum = 0;
        int i = 0;
        while (i < gaps.size()) {
            double end = at.get(i) - at.get(i) % WINDOW + WINDOW;
            double s = 0;
            int n = 0;
            while (i < gaps.size() && at.get(i) < end) {
                s += gaps.get(i);
                n++;
                i++;
            }
            double bpm = 60.0 * n / s;
            min = Math.min(min, bpm);
            max = Math.max(max, bpm);
        }
        for (double g : gaps) {
            sum += g;
        }
        r.addProperty("Min", (int) Math.round(min));
        r.addProperty("Max", (int) Math.round(max));
        r.addProperty("Avg", (int) Math.round(60.0 * gaps.size() / sum));
        r.addProperty("FhrAnalysis", NORMAL);
        return r;
    }

    /** 每帧平均绝对幅度，再按 3 帧滑动平均。 */
    private static double[] envelope(double[] samples, int frame) {
        int n = samples.length / frame;
        double[] raw = new double[n];
        for (int f = 0; f < n; f++) {
            double s = 0;
            for (int k = f * frame; k < (f + 1) * frame; k++) {
                s += Math.abs(samples[k]);
            }
            raw[f] = s / frame;
        }
        double[] env = new double[n];
        for (int f = 0; f < n; f++) {
            double s = 0;
            int c = 0;
            for (int k = Math.max(0, f - 1); k <= Math.min(n - 1, f + 1); k++) {
                s += raw[k];
                c++;
            }
            env[f] = s / c;
        }
        return env;
    }

    /**
     * 心跳时刻（秒）：阈值取本底（中位数）与峰值（95% 分位）的中点；包络越过阈值的一段里最高的一帧为一次心跳，
     * 离上一次不到 0.25 秒的不算。峰值不到本底两倍或太小时（静音、平稳噪声）没有心跳。
     */
    private static List<Double> beats(double[] env, double frameSec) {
        List<Double> beats = new ArrayList<Double>();
        if (env.length == 0) {
            return beats;
        }
        double[] sorted = env.clone();
        Arrays.sort(sorted);
        double floor = sorted[sorted.length / 2];
        double peak = sorted[Math.min(sorted.length - 1, (int) (sorted.length * 0.95))];
        if (peak < 2 * floor || peak < 50) {
            return beats;
        }
        double threshold = floor + (peak - floor) / 2;
        int f = 0;
        while (f < env.length) {
            if (env[f] < threshold) {
                f++;
                continue;
            }
            int top = f;
            while (f < env.length && env[f] >= threshold) {
                if (env[f] > env[top]) {
                    top = f;
                }
                f++;
            }
            double t = top * frameSec;
            if (beats.isEmpty() || t - beats.get(beats.size() - 1) >= MIN_BEAT_GAP) {
                beats.add(t);
            }
        }
        return beats;
    }

    /** 16 位（或 8 位）PCM 的 WAV：采样率与各声道平均后的采样值。 */
    static final class Wav {
        final int mRate;
        final double[] mSamples;

        private Wav(int rate, double[] samples) {
            mRate = rate;
            mSamples = samples;
        }

        static Wav parse(byte[] b) {
            if (b.length < 12 || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) {
                return null;
            }
            int channels = 0;
            int rate = 0;
            int bits = 0;
            int p = 12;
            while (p + 8 <= b.length) {
                int size = le(b, p + 4, 4);
                int body = p + 8;
                if (tag(b, p, "fmt ") && size >= 16 && body + 16 <= b.length) {
                    if (le(b, body, 2) != 1) {
                        return null;
                    }
                    channels = le(b, body + 2, 2);
                    rate = le(b, body + 4, 4);
                    bits = le(b, body + 14, 2);
                } else if (tag(b, p, "data")) {
                    if (channels <= 0 || rate <= 0 || (bits != 16 && bits != 8)) {
                        return null;
                    }
                    int end = Math.min(b.length, body + size);
                    int step = channels * bits / 8;
                    int n = (end - body) / step;
                    double[] samples = new double[n];
                    for (int i = 0; i < n; i++) {
                        double s = 0;
                        for (int c = 0; c < channels; c++) {
                            int at = body + i * step + c * bits / 8;
                            s += bits == 16 ? (short) le(b, at, 2) : ((b[at] & 0xff) - 128) * 256;
                        }
                        samples[i] = s / channels;
                    }
                    return new Wav(rate, samples);
                }
                p = body + size + (size & 1);
            }
            return null;
        }

        private static boolean tag(byte[] b, int at, String tag) {
            for (int i = 0; i < 4; i++) {
                if (at + i >= b.length || b[at + i] != tag.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        private static int le(byte[] b, int at, int len) {
            int v = 0;
            for (int i = len - 1; i >= 0; i--) {
                v = (v << 8) | (b[at + i] & 0xff);
            }
            return v;
        }
    }
}
