#!/usr/bin/python3
# Stand-in for the trained classifier, which can't be had: writes a small ONNX model with the same interface that scores band energies
"""Writes src/main/assets/models/pondwave_se51_fp16.onnx (opset 13, IR 7).

Input "input" float32 [1,160000] (5 s of 32 kHz mono PCM); output "predictions" float32 [1,57]:
independent probabilities (the app applies no sigmoid/softmax) for the 51 frog classes
(catalog "index") and the distractors (distractors.json "model_index" 51..56).

Graph: 625 frames x 256 samples -> Hann-windowed real DFT (constant cos/sin MatMuls, bins
1..96 = 125..12000 Hz) -> magnitude -> mean over frames -> squared = energy per bin.
Each class's band weights (fractional bin overlap with its call band) are normalised to sum 1,
so band energy density / mean energy over all bins is 1 for flat noise and K/width for a tone
in the band: score = sigmoid(A*log(ratio) - B) * mask (mask zeroes classes with no entry).
A tone inside a species' band gives that species (the narrowest band holding it) the top score.

Usage: /usr/bin/python3 stubs/make_model.py   (needs numpy and onnx, e.g. Debian python3-onnx)
"""
import json, os, sys
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
ASSETS = os.path.join(ROOT, "src", "main", "assets")
OUT = os.path.join(ASSETS, "models", "pondwave_se51_fp16.onnx")
SR, SAMPLES, FRAME, NCLS = 32000, 160000, 256, 57
BINS = np.arange(1, 97)                  # DFT bins kept: 125 Hz .. 12000 Hz, DC dropped
BIN_HZ = SR / FRAME
A, B, EPS = 3.0, 3.5, 1e-10


def band(entry):
    for lo, hi in (("callHzLow", "callHzHigh"), ("callHzMin", "callHzMax"), ("hzLow", "hzHigh")):
        if lo in entry and hi in entry:
            return float(entry[lo]), float(entry[hi])
    for key in ("call_hz_range", "hz_range", "callHzRange"):
        if key in entry:
            return float(entry[key][0]), float(entry[key][1])
    return None


def class_bands():
    bands = {}
    for s in json.load(open(os.path.join(ASSETS, "species_catalog.json")))["species"]:
        bands[int(s.get("model_index", s["index"]))] = (s["id"], band(s))
    for d in json.load(open(os.path.join(ASSETS, "distractors.json")))["distractors"]:
        bands[int(d["model_index"])] = (d["id"], band(d))
    return {i: v for i, v in bands.items() if 0 <= i < NCLS and v[1] is not None}


def constants():
    n = np.arange(FRAME)[:, None]
    hann = 0.5 - 0.5 * np.cos(2 * np.pi * np.arange(FRAME) / FRAME)
    ang = 2 * np.pi * n * BINS[None, :] / FRAME
    cos = (hann[:, None] * np.cos(ang)).astype(np.float32)
    sin = (hann[:, None] * np.sin(ang)).astype(np.float32)
    w = np.zeros((len(BINS), NCLS), np.float64)
    mask = np.zeros((1, NCLS), np.float32)
    f = BINS * BIN_HZ
    for i, (_, (lo, hi)) in class_bands().items():
        overlap = np.clip(np.minimum(f + BIN_HZ / 2, hi) - np.maximum(f - BIN_HZ / 2, lo), 0, None)
        if overlap.sum() > 0:
            w[:, i] = overlap / overlap.sum()
            mask[0, i] = 1.0
    return cos, sin, w.astype(np.float32), mask


def build():
    cos, sin, w, mask = constants()
    inits = [numpy_helper.from_array(a, n) for a, n in [
        (np.array([-1, FRAME], np.int64), "frame_shape"), (cos, "dft_cos"), (sin, "dft_sin"),
        (w, "band_weights"), (mask, "class_mask"), (np.array(EPS, np.float32), "eps"),
        (np.array(A, np.float32), "scale"), (np.array(B, np.float32), "bias")]]
    N = helper.make_node
    nodes = [
        N("Reshape", ["input", "frame_shape"], ["frames"]),
        N("MatMul", ["frames", "dft_cos"], ["re"]), N("MatMul", ["frames", "dft_sin"], ["im"]),
        N("Mul", ["re", "re"], ["re2"]), N("Mul", ["im", "im"], ["im2"]),
        N("Add", ["re2", "im2"], ["pow"]), N("Sqrt", ["pow"], ["mag"]),
        N("ReduceMean", ["mag"], ["mean_mag"], axes=[0], keepdims=1),
        N("Mul", ["mean_mag", "mean_mag"], ["energy"]),
        N("MatMul", ["energy", "band_weights"], ["band_energy"]),
        N("ReduceMean", ["energy"], ["total"], axes=[1], keepdims=1),
        N("Add", ["band_energy", "eps"], ["num"]), N("Add", ["total", "eps"], ["den"]),
        N("Div", ["num", "den"], ["ratio"]), N("Log", ["ratio"], ["log_ratio"]),
        N("Mul", ["log_ratio", "scale"], ["scaled"]), N("Sub", ["scaled", "bias"], ["logit"]),
        N("Sigmoid", ["logit"], ["prob"]), N("Mul", ["prob", "class_mask"], ["predictions"]),
    ]
    graph = helper.make_graph(
        nodes, "pondwave_band_energy_standin",
        [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, SAMPLES])],
        [helper.make_tensor_value_info("predictions", TensorProto.FLOAT, [1, NCLS])], inits)
    model = helper.make_model(graph, producer_name="pondwave-stubs",
                              opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 7
    return model


def run_graph(model, x):
    """Executes the graph node by node with numpy (no onnxruntime here)."""
    env = {i.name: numpy_helper.to_array(i) for i in model.graph.initializer}
    env["input"] = x
    ops = {"MatMul": np.matmul, "Mul": np.multiply, "Add": np.add, "Sub": np.subtract,
           "Div": np.divide, "Sqrt": np.sqrt, "Log": np.log,
           "Sigmoid": lambda v: 1 / (1 + np.exp(-v)), "Reshape": lambda a, s: a.reshape(s)}
    for nd in model.graph.node:
        args = [env[i] for i in nd.input]
        if nd.op_type == "ReduceMean":
            at = {a.name: helper.get_attribute_value(a) for a in nd.attribute}
            out = args[0].mean(axis=tuple(at["axes"]), keepdims=bool(at["keepdims"]))
        else:
            out = ops[nd.op_type](*args)
        env[nd.output[0]] = out.astype(np.float32)
    return env["predictions"]


def reference(x):
    """Independent float64 numpy version of the same scoring."""
    cos, sin, w, mask = constants()
    spec = np.fft.rfft(x.reshape(-1, FRAME).astype(np.float64) * (0.5 - 0.5 * np.cos(
        2 * np.pi * np.arange(FRAME) / FRAME)), axis=1)[:, BINS]
    e = np.abs(spec).mean(axis=0) ** 2
    ratio = (e @ w + EPS) / (e.mean() + EPS)
    return mask[0] / (1 + np.exp(-(A * np.log(ratio) - B)))


def verify(path):
    model = onnx.load(path)
    onnx.checker.check_model(model)
    assert model.ir_version == 7 and [o.version for o in model.opset_import if o.domain in ("", "ai.onnx")] == [13]
    t = np.arange(SAMPLES) / SR
    rng = np.random.default_rng(0)
    bands = class_bands()
    for i, (name, (lo, hi)) in sorted(bands.items()):
        x = (0.3 * np.sin(2 * np.pi * (lo + hi) / 2 * t) + 0.001 * rng.standard_normal(SAMPLES))
        x = x.astype(np.float32)[None, :]
        got, ref = run_graph(model, x)[0], reference(x[0])
        assert got.shape == (NCLS,) and np.allclose(got, ref, atol=2e-4), (name, np.abs(got - ref).max())
        print(f"{i:2d} {name:28s} tone {(lo + hi) / 2:7.0f} Hz -> top {int(got.argmax()):2d} "
              f"p={got.max():.3f} own={got[i]:.3f}")
        if i < 51:
            assert got.argmax() == i, f"tone in {name}'s band did not score it highest"
    for label, x in (("silence", np.zeros(SAMPLES)), ("white noise", 0.1 * rng.standard_normal(SAMPLES))):
        got = run_graph(model, x.astype(np.float32)[None, :])[0]
        print(f"{label}: max p={got.max():.3f}")
    print(f"OK: {path} {os.path.getsize(path)} bytes, opset 13, ir_version 7, "
          f"{len(bands)} classes with bands, others zero")


if __name__ == "__main__":
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    onnx.save(build(), OUT)
    if "--no-check" not in sys.argv:
        verify(OUT)
