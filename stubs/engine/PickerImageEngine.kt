// Stand-in for the image picker's thumbnail engine (not served): the system picker draws its own thumbnails, so it holds nothing.
package engine

class PickerImageEngine
