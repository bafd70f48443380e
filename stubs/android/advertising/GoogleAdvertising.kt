// Stand-in for the advertising-id client of Google Play services, an ad service that is not
// rebuilt here: it is only created, and nothing asks it for an id.
package advertising

import android.content.Context

class GoogleAdvertising(val context: Context)
