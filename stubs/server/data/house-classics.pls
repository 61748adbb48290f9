[playlist]
NumberOfEntries=1
File1=http://localhost:8000/stream/house-classics
Title1=House Classics
Length1=-1
Version=2
