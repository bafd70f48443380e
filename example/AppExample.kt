import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        println("hello from the example")
    }
}
