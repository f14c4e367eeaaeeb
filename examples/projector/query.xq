(: The names of the items dearer than 10; Projector keeps only what this query can reach :)
//item[@price > 10]/name
