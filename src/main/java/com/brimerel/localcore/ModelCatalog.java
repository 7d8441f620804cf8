/*
 * Holds a fixed, in-memory catalog of downloadable on-device AI models and answers lookups over
 * it. Each Model row carries display text, a category tag, a backend label, a size in MB, and a
 * repository plus one or two relative file paths. url and url2 pass the repository and path,
 * together with a mirror chosen by the caller, to Mirrors.file to form download addresses. all()
 * builds the whole list once and caches it in a static field, and byCat, byId and totalSizeMb each
 * scan that cached list, so any of them may be called first.
 */
package com.brimerel.localcore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 本地 AI 模型注册表。覆盖端侧 AI（大模型 LLM / OCR / 本地语音 ASR / 语音合成 TTS / 视觉 VLM / 做视频 VIDEO）。
 * 每个模型指向其仓库文件（相对路径），下载时按镜像站拼 URL。后端标注 CPU/GPU/NPU/服务端/在线。
 */
public final class ModelCatalog {
    /**
     * Category tags stored in Model.cat. byCat compares them with case-sensitive equals, so
     * callers must pass these exact strings, not a lower-case or translated form.
     */
    public static final String CAT_LLM = "LLM", CAT_OCR = "OCR", CAT_ASR = "ASR", CAT_TTS = "TTS",
            CAT_VIDEO = "VIDEO", CAT_VLM = "VLM";

    /**
     * Immutable row: every field is final and is set once by the constructor, and there are no
     * setters.
     */
    public static class Model {
        /**
         * backend is a free-form label, not a constant. Entries use "CPU", "GPU" and "NPU", plus
         * the two Chinese labels for server-side and online, so code that branches on it must
         * match these strings exactly.
         */
        public final String id, name, cat, backend, quant;     // quant = 量化档位，如 Q4_K_M / INT4 / FP16
        public final long sizeMb;
        public final String repo, file;   // file 相对仓库路径
        public final String file2;        // 附加文件，如 VLM 的多模态投影文件(mmproj)；没有则为 null
        /**
         * Non-zero values are token counts for text models, such as 32768 or 131072. The video
         * entries use 512.
         */
        public final int ctx;             // 建议上下文长度，0 表示不适用
        public final String desc;
        /**
         * Short form for single-file models. It forwards with file2 set to null, which makes url2
         * return an empty string.
         */
        public Model(String id, String name, String cat, String backend, String quant, long sizeMb, String repo, String file, int ctx, String desc) {
            this(id, name, cat, backend, quant, sizeMb, repo, file, null, ctx, desc);
        }
        public Model(String id, String name, String cat, String backend, String quant, long sizeMb, String repo, String file, String file2, int ctx, String desc) {
            this.id=id; this.name=name; this.cat=cat; this.backend=backend; this.quant=quant; this.sizeMb=sizeMb;
            this.repo=repo; this.file=file; this.file2=file2; this.ctx=ctx; this.desc=desc;
        }
        /**
         * Returns "" instead of calling Mirrors.file when there is no extra file, so callers can
         * test for an empty result to decide whether a second download is needed. Both null and an
         * empty string count as absent.
         */
        public String url2(String m){ return (file2==null||file2.length()==0)? "" : Mirrors.file(m, repo, file2); }
        /**
         * Same rule for the main file. The online TTS entry has an empty repo and file, so it
         * yields "" and nothing is fetched for it.
         */
        public String url(String m){ return (file==null||file.length()==0)? "" : Mirrors.file(m, repo, file); }
        /**
         * At 1024 MB and above, the size is divided by 1024 and shown with one decimal: 4685 gives
         * 4.575 and prints "4.6 GB", and 1024 prints "1.0 GB". Below 1024 the raw value is shown,
         * so 980 prints "980 MB". Locale.US keeps the decimal separator a dot whatever the device
         * locale is.
         */
        public String sizeLabel(){ return sizeMb>=1024 ? String.format(Locale.US,"%.1f GB", sizeMb/1024f) : sizeMb+" MB"; }
    }

    /**
     * Lazily filled cache. It stays null until the first call to all().
     */
    private static List<Model> all;

    /**
     * Callers receive the cached ArrayList itself, not a copy, so any change made through the
     * returned list is seen by every later lookup, including byCat, byId and totalSizeMb.
     */
    public static List<Model> all() {
        // Every call after the first returns the same instance without rebuilding it.
        if (all != null) return all;
        List<Model> l = new ArrayList<>();
        // ====== LLM（大模型）======
        // DeepSeek-R1 蒸馏系列：给「带思维链」的聊天/推理。手机 8G 可跑 1.5B Q4。
        l.add(new Model("llm_ds_qwen15_q4", "DeepSeek-R1-Distill-Qwen 1.5B", CAT_LLM,"GPU", "Q4_K_M", 1118, "unsloth/DeepSeek-R1-Distill-Qwen-1.5B-GGUF", "DeepSeek-R1-Distill-Qwen-1.5B-Q4_K_M.gguf", 32768, "R1 蒸馏版，推理链完整，手机 8G 内存可跑"));
        // Variants of one model share the same repo and name and differ only in quant, file and
        // sizeMb. id is therefore the only field that tells them apart.
        l.add(new Model("llm_ds_qwen15_q8", "DeepSeek-R1-Distill-Qwen 1.5B", CAT_LLM,"GPU", "Q8_0",   1919, "unsloth/DeepSeek-R1-Distill-Qwen-1.5B-GGUF", "DeepSeek-R1-Distill-Qwen-1.5B-Q8_0.gguf", 32768, "同上，量化更轻损失，占内存约 2.4G"));
        l.add(new Model("llm_ds_qwen7_q4", "DeepSeek-R1-Distill-Qwen 7B", CAT_LLM,"GPU", "Q4_K_M", 4685, "unsloth/DeepSeek-R1-Distill-Qwen-7B-GGUF", "DeepSeek-R1-Distill-Qwen-7B-Q4_K_M.gguf", 32768, "7B 蒸馏，需 8G 以上空闲内存"));
        l.add(new Model("llm_ds_llama8_q4", "DeepSeek-R1-Distill-Llama 8B", CAT_LLM,"GPU", "Q4_K_M", 4920, "unsloth/DeepSeek-R1-Distill-Llama-8B-GGUF", "DeepSeek-R1-Distill-Llama-8B-Q4_K_M.gguf", 32768, "Llama 底座蒸馏，长文表现更好"));
        // 通用 Instruct（聊天/问答/总结）
        l.add(new Model("llm_qwen25_3b_q4", "Qwen2.5-3B-Instruct", CAT_LLM,"GPU", "Q4_K_M", 2010, "bartowski/Qwen2.5-3B-Instruct-GGUF", "Qwen2.5-3B-Instruct-Q4_K_M.gguf", 32768, "通用中文对话，速度与质量平衡"));
        l.add(new Model("llm_qwen25_7b_q4", "Qwen2.5-7B-Instruct", CAT_LLM,"GPU", "Q4_K_M", 4730, "bartowski/Qwen2.5-7B-Instruct-GGUF", "Qwen2.5-7B-Instruct-Q4_K_M.gguf", 32768, "中文强，回答长"));
        l.add(new Model("llm_qwen25_15b_q4", "Qwen2.5-1.5B-Instruct", CAT_LLM,"GPU", "Q4_K_M", 1120, "bartowski/Qwen2.5-1.5B-Instruct-GGUF", "Qwen2.5-1.5B-Instruct-Q4_K_M.gguf", 32768, "最省内存的通用选择"));
        l.add(new Model("llm_qwen25_coder15_q4", "Qwen2.5-Coder-1.5B", CAT_LLM,"GPU", "Q4_K_M", 1120, "bartowski/Qwen2.5-Coder-1.5B-Instruct-GGUF", "Qwen2.5-Coder-1.5B-Instruct-Q4_K_M.gguf", 32768, "写代码、补全、解释报错"));
        l.add(new Model("llm_llama32_3b_q4", "Llama-3.2-3B-Instruct", CAT_LLM,"GPU", "Q4_K_M", 2020, "bartowski/Llama-3.2-3B-Instruct-GGUF", "Llama-3.2-3B-Instruct-Q4_K_M.gguf", 131072, "英文强，长上下文"));
        l.add(new Model("llm_gemma2_2b_q4", "Gemma-2-2B-it", CAT_LLM,"GPU", "Q4_K_M", 1710, "bartowski/gemma-2-2b-it-GGUF", "gemma-2-2b-it-Q4_K_M.gguf", 8192, "轻量英文/多语，风格偏书面"));
        l.add(new Model("llm_phi35_q4", "Phi-3.5-mini-instruct", CAT_LLM,"GPU", "Q4_K_M", 2340, "bartowski/Phi-3.5-mini-instruct-GGUF", "Phi-3.5-mini-instruct-Q4_K_M.gguf", 131072, "逻辑/数学不错，英文为主"));
        l.add(new Model("llm_tinyllama_q8", "TinyLlama-1.1B-Chat", CAT_LLM,"CPU", "Q8_0",   1240, "TheBloke/TinyLlama-1.1B-Chat-v1.0-GGUF", "tinyllama-1.1b-chat-v1.0.Q8_0.gguf", 2048, "最小可用，纯 CPU 也能秒回"));
        // NPU 量化大模型
        l.add(new Model("npu_qwen25_15_int4", "Qwen2.5-1.5B-Instruct · NPU", CAT_LLM,"NPU", "INT4", 980, "onnx-community/Qwen2.5-1.5B-Instruct", "onnx/model_q4.onnx", 32768, "NPU 低功耗推理，走 QNN/Hexagon 或 RKNN 后端"));
        l.add(new Model("npu_gemma3_1b_int8", "Gemma-3-1B-it · NPU", CAT_LLM,"NPU", "INT8", 1120, "onnx-community/gemma-3-1b-it-ONNX", "onnx/model_q8.onnx", 8192, "1B 级 NPU 常驻，适合常开的助手"));
        l.add(new Model("npu_smollm2_17_int4", "SmolLM2-1.7B · NPU", CAT_LLM,"NPU", "INT4", 1010, "bartowski/SmolLM2-1.7B-Instruct-GGUF", "SmolLM2-1.7B-Instruct-Q4_K_M.gguf", 8192, "英文小模型，NPU 量化后延迟低"));
        l.add(new Model("npu_qwen25_05_int8", "Qwen2.5-0.5B-Instruct · NPU", CAT_LLM,"NPU", "INT8", 520, "onnx-community/Qwen2.5-0.5B-Instruct", "onnx/model_q8.onnx", 32768, "极小模型，NPU 常驻做意图分类/预处理"));

        // ====== OCR（文字识别）======
        l.add(new Model("ocr_pp_det", "PP-OCRv4 检测", CAT_OCR, "CPU", "FP32", 4, "RapidAI/RapidOCR", "onnx/PP-OCRv4/ch_PP-OCRv4_det_infer.onnx", 0, "文本检测，中文/英文通用"));
        l.add(new Model("ocr_pp_rec", "PP-OCRv4 识别", CAT_OCR, "CPU", "FP32", 11, "RapidAI/RapidOCR", "onnx/PP-OCRv4/ch_PP-OCRv4_rec_infer.onnx", 0, "文本识别，配合检测模型使用"));
        l.add(new Model("ocr_pp_rec_wk", "PP-OCRv4 识别（中英数混）", CAT_OCR, "CPU", "FP32", 11, "RapidAI/RapidOCR", "onnx/PP-OCRv4/ch_PP-OCRv4_rec_infer.onnx", 0, "对表格、票据数字更稳"));
        l.add(new Model("ocr_tess_chi", "Tesseract 简体中文", CAT_OCR, "CPU", "FP32", 40, "tesseract-ocr/tessdata_fast", "chi_sim.traineddata", 0, "老牌 OCR，长段落整页识别"));
        l.add(new Model("ocr_tess_eng", "Tesseract 英文", CAT_OCR, "CPU", "FP32", 4, "tesseract-ocr/tessdata_fast", "eng.traineddata", 0, "英文数字，速度快"));
        l.add(new Model("ocr_rapid_mobile", "RapidOCR Mobile", CAT_OCR, "CPU", "FP32", 8, "RapidAI/RapidOCR", "onnx/PP-OCRv3/ch_PP-OCRv3_det_infer.onnx", 0, "端侧轻量方案，拍照取字"));
        // Uses the eleven-argument constructor to name a second file in the same repo, which url2
        // will resolve.
        l.add(new Model("ocr_xiaomi0", "Xiaomi-OCR-0", CAT_OCR, "服务端", "BF16", 1666, "xiaomi-research/Xiaomi-OCR-0", "model.safetensors", "tokenizer.json", 0, "小米开源的文档解析 OCR（Qwen3.5 底座，image-text-to-text）：整页版面、公式、手写、票据一次出结构化结果。1.7G，需 transformers 或服务端加载"));
        l.add(new Model("ocr_doctr", "DocTR 结构化", CAT_OCR, "GPU", "FP32", 46, "mindee/doctr-torch-crnn-mobilenet_v3_large", "model.pt", 0, "版面分析 + 段落顺序还原"));

        // ====== ASR（本地语音识别）======
        l.add(new Model("asr_whisper_tiny", "Whisper tiny", CAT_ASR, "CPU", "Q5_1", 32, "ggerganov/whisper.cpp", "ggml-tiny-q5_1.bin", 0, "最快，短句语音输入"));
        l.add(new Model("asr_whisper_base", "Whisper base", CAT_ASR, "CPU", "Q5_1", 57, "ggerganov/whisper.cpp", "ggml-base-q5_1.bin", 0, "中文识别可用的最小档"));
        l.add(new Model("asr_whisper_small", "Whisper small", CAT_ASR, "GPU", "Q5_1", 181, "ggerganov/whisper.cpp", "ggml-small-q5_1.bin", 0, "准确率明显更好，中英混说稳"));
        l.add(new Model("asr_sensevoice", "SenseVoice Small", CAT_ASR, "NPU", "FP16", 234, "FunAudioLLM/SenseVoiceSmall", "model.pt", 0, "中文/粤语/日语，带情绪与事件识别"));
        l.add(new Model("asr_paraformer", "Paraformer 中文", CAT_ASR, "GPU", "FP16", 220, "funasr/paraformer-zh", "model.pt", 0, "纯中文长音频，标点自动加"));
        l.add(new Model("asr_vosk_cn", "Vosk 中文小模型", CAT_ASR, "CPU", "FP32", 42, "alphacephei/vosk-model-small-cn", "vosk-model-small-cn-0.22.zip", 0, "离线流式，边说边出字"));

        // ====== TTS（语音合成）======
        l.add(new Model("tts_piper_huayan", "Piper 华言（女·标准）", CAT_TTS, "CPU", "FP16", 63, "rhasspy/piper-voices", "zh/zh_CN/huayan/medium/zh_CN-huayan-medium.onnx", 0, "中文女声，播报腔，极省电"));
        l.add(new Model("tts_piper_huayan_low", "Piper 华言（女·省电）", CAT_TTS, "CPU", "FP16", 21, "rhasspy/piper-voices", "zh/zh_CN/huayan/x_low/zh_CN-huayan-x_low.onnx", 0, "低配档，长文朗读不卡"));
        l.add(new Model("tts_piper_lessac", "Piper Lessac（英·女）", CAT_TTS, "CPU", "FP16", 63, "rhasspy/piper-voices", "en/en_US/lessac/medium/en_US-lessac-medium.onnx", 0, "英文顺读，适合读英文回复"));
        l.add(new Model("tts_piper_amy", "Piper Amy（英·女·轻快）", CAT_TTS, "CPU", "FP16", 21, "rhasspy/piper-voices", "en/en_US/amy/low/en_US-amy-low.onnx", 0, "语速偏快，通知播报"));
        l.add(new Model("tts_kokoro", "Kokoro-82M（多语多音色）", CAT_TTS, "GPU", "FP16", 330, "hexgrad/Kokoro-82M", "kokoro-v1_0.pth", 0, "82M 参数，几十种音色，情绪跟随文本"));
        l.add(new Model("tts_melo_zh", "MeloTTS 中文", CAT_TTS, "GPU", "FP16", 190, "myshell-ai/MeloTTS-Chinese", "checkpoint.pth", 0, "中英混读自然，可作克隆声线基座"));
        // With sizeMb 0, this row adds nothing to totalSizeMb, and sizeLabel shows "0 MB".
        l.add(new Model("tts_edge", "Edge TTS（在线音色）", CAT_TTS, "在线", "-", 0, "", "", 0, "不下载任何文件，联网即用，音色最全（晓晓/云希/晓伊…）"));

        // ====== VLM（视觉语言模型：给图说话）======
        // 多数需视觉投影文件 mmproj，填在 file2。
        l.add(new Model("vlm_qwen25vl3b", "Qwen2.5-VL-3B-Instruct", CAT_VLM,"GPU", "Q4_K_M", 1900, "unsloth/Qwen2.5-VL-3B-Instruct-GGUF", "Qwen2.5-VL-3B-Instruct-Q4_K_M.gguf","mmproj-F16.gguf", 32768, "看图、读图表、指认界面元素，中文强（含视觉投影层）"));
        l.add(new Model("vlm_qwenvl2b", "Qwen2-VL-2B-Instruct", CAT_VLM,"GPU", "Q4_K_M", 1300, "unsloth/Qwen2-VL-2B-Instruct-GGUF", "Qwen2-VL-2B-Instruct-Q4_K_M.gguf","mmproj-F16.gguf", 32768, "更小的视觉模型，跑得动就够用"));
        l.add(new Model("vlm_minicpm26", "MiniCPM-V 2.6", CAT_VLM,"GPU", "Q4_K_M", 5100, "openbmb/MiniCPM-V-2_6-gguf", "ggml-model-Q4_K_M.gguf","mmproj-model-f16.gguf", 8192, "8B 级最强小视觉模型，OCR/文档理解很准"));
        // An explicit null file2 marks a vision model with no separate projection file, so url2
        // returns "" for it.
        l.add(new Model("vlm_moondream2", "Moondream2", CAT_VLM,"CPU", "Q4_K_M", 1800, "vikhyatk/moondream2", "moondream2-q4_k_m.gguf",null, 2048, "1.8B 极轻，描述图片、抓要点"));
        l.add(new Model("vlm_smolvlm500", "SmolVLM-500M", CAT_VLM,"NPU", "INT8", 560, "HuggingFaceTB/SmolVLM-500M-Instruct", "onnx/model_q8.onnx",null, 8192, "0.5B，NPU 常驻，做截图粗读"));
        l.add(new Model("vlm_internvl2", "InternVL2-2B", CAT_VLM,"GPU", "Q4_K_M", 1600, "OpenGVLab/InternVL2-2B-GGUF", "InternVL2-2B-Q4_K_M.gguf","mmproj-InternVL2-2B-f16.gguf", 8192, "图文问答，英文图表理解好"));
        l.add(new Model("vlm_llava16_7b", "LLaVA-1.6-Mistral-7B", CAT_VLM,"GPU", "Q4_K_M", 4700, "cjpais/llava-1.6-mistral-7b-gguf", "llava-v1.6-mistral-7b.Q4_K_M.gguf","mmproj-model-f16.gguf", 8192, "老牌视觉对话模型，多轮识图稳"));

        // ====== VIDEO（文生/图生视频）======
        // 视频生成模型吃显存，均标为服务端。
        l.add(new Model("vid_wan21_13b", "Wan2.1 T2V-1.3B", CAT_VIDEO, "服务端", "FP16", 17500, "Wan-AI/Wan2.1-T2V-1.3B", "diffusion_pytorch_model.safetensors", null, 512, "文生视频，1.3B 是最省的一张卡能跑；出 480p 5 秒"));
        // Video entries pass a null file2 and a ctx of 512 through the long constructor.
        l.add(new Model("vid_ltx_video", "LTX-Video 0.9.5", CAT_VIDEO, "服务端", "FP16", 9200, "Lightricks/LTX-Video", "ltx-video-2b-v0.9.5.safetensors", null, 512, "实时级出片，2B，秒级生成短片段"));
        l.add(new Model("vid_cogvideox2b", "CogVideoX-2B", CAT_VIDEO, "服务端", "FP16", 9800, "THUDM/CogVideoX-2b", "diffusion_pytorch_model.safetensors", null, 512, "中文提示词友好，6 秒 720x480"));
        l.add(new Model("vid_animatediff_lightning", "AnimateDiff-Lightning", CAT_VIDEO, "服务端", "FP16", 1700, "ByteDance/AnimateDiff-Lightning", "animatediff_lightning_4step_diffusers.safetensors", null, 512, "4 步出片，配 SD1.5 底模，做循环小动画"));
        l.add(new Model("vid_svd_xt", "Stable Video Diffusion XT", CAT_VIDEO, "服务端", "FP16", 9600, "stabilityai/stable-video-diffusion-img2vid-xt-1-1", "svd_xt_1_1.safetensors", null, 512, "图生视频，给一张图生成 4 秒动态"));
        l.add(new Model("vid_framepack", "FramePack", CAT_VIDEO, "服务端", "FP16", 16000, "lllyasviel/FramePack", "framepack_diffusion.safetensors", null, 512, "长视频外推，6G 显存可跑，笔记本也能出片"));

        // Published to the field only after every entry has been added, so the stored list is
        // never partly built.
        all = l;
        return all;
    }

    /**
     * Returns a fresh list on each call, in catalog order. An unknown or null category gives an
     * empty list, because String.equals(null) is false. For example, byCat(CAT_VLM) returns the
     * seven VLM rows.
     */
    public static List<Model> byCat(String cat) {
        List<Model> out = new ArrayList<>();
        for (Model m : all()) if (m.cat.equals(cat)) out.add(m);
        return out;
    }

    /**
     * A linear scan that returns the first row whose id matches, or null when none does, including
     * for a null id. Every id in the table is distinct, so the first match is the only one.
     */
    public static Model byId(String id) {
        for (Model m : all()) if (m.id.equals(id)) return m;
        return null;
    }

    /**
     * Adds up sizeMb over every row, whatever its category or backend. Server-side video weights
     * are therefore included, and the online entry adds 0. The long accumulator matches the field
     * type.
     */
    public static long totalSizeMb() {
        long s = 0; for (Model m : all()) s += m.sizeMb; return s;
    }
}
