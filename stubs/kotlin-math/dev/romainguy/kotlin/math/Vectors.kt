// Stand-in for dev.romainguy:kotlin-math, which no registry here serves: only the vector and
// quaternion members that this project calls, written from its callers.
package dev.romainguy.kotlin.math

data class Float2(val x: Float = 0f, val y: Float = 0f)

data class Float3(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f) {
    operator fun plus(v: Float3) = Float3(x + v.x, y + v.y, z + v.z)
    operator fun minus(v: Float3) = Float3(x - v.x, y - v.y, z - v.z)
    operator fun unaryMinus() = Float3(-x, -y, -z)
    operator fun times(v: Float) = Float3(x * v, y * v, z * v)
}

fun dot(a: Float3, b: Float3) = a.x * b.x + a.y * b.y + a.z * b.z

data class Quaternion(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 1f)
